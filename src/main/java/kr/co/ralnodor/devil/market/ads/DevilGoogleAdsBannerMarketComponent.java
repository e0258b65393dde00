/*
 * Places an ad banner inside the component's host layout the first time the component is updated.
 * The banner id comes from the market JSON field "select3", or from a fixed id when the app runs
 * under one specific package name. The view itself is built by the ads listener held statically on
 * DevilSdk.
 */
package kr.co.ralnodor.devil.market.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilGoogleAdsBannerMarketComponent extends MarketComponent {

	View bannerView;

	public DevilGoogleAdsBannerMarketComponent(Context context, JSONObject json, WildCardMeta meta, WildCardFrameLayout replaceView) { super(context, json, meta, replaceView); }

	@Override
	public void initialize()
	{
		super.initialize();
	}

	@Override
	public void created()
	{
		super.created();
	}

	@Override
	public void update(Context context, final NativeObject context$)
	{
		super.update(context, context$);

		// bannerView keeps later updates from adding a second banner; if no listener is registered
		// it stays null, so each update tries again.
		if(bannerView == null)
		{
			String bannerId;

			if(context.getPackageName().equals("kr.co.ralnodor.CloudJsonViewer")) bannerId = "ca-app-pub-0000000000000000/0000000000";
			else bannerId = marketJson.optString("select3");

			if(DevilSdk.devilSdkGoogleAdsListener != null)
			{
				bannerView = DevilSdk.devilSdkGoogleAdsListener.createBanner(bannerId);
				// The banner fills the host layout in both directions.
				replaceView.addView(bannerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
		}
	}
}
