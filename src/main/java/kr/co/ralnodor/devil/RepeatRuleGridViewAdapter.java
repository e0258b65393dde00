/*
 * Feeds a grid with cells built from per-position layout JSON and filled from the matching
 * NativeObject in targetDataJson. A CloudJsonGetter supplies each position's layout and view type,
 * so it must be set before the grid asks for types or views; until setTargetDataJson gives an
 * array, getCount reports 0. getView builds a cell through WildCardConstructor.constructLayer only
 * when none can be reused, then applies the row's data with applyRule.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class RepeatRuleGridViewAdapter extends BaseAdapter
{
	/**
	 * Supplies each position's view type, which must stay below getViewTypeCount, and the layout
	 * JSON used to build its cell.
	 */
	public interface CloudJsonGetter
	{
		int getCloudJsonType(int position);
		JSONObject getCloudJson(int position);
	}

	NativeArray targetDataJson;
	Context context;
	WildCardMeta parentMeta;
	CloudJsonGetter cloudJsonGetter;

	public RepeatRuleGridViewAdapter(Context context, WildCardMeta parentMeta)
	{
		super();
		this.context = context;
		this.parentMeta = parentMeta;
	}

	public void setCloudJsonGetter(CloudJsonGetter cloudJsonGetter)
	{
		this.cloudJsonGetter = cloudJsonGetter;
	}

	public void setTargetDataJson(NativeArray targetDataJson)
	{
		this.targetDataJson = targetDataJson;
	}

	@Override
	public Object getItem(int position)
	{
		return targetDataJson.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return 100; // 100개의 아이템 타입까지 인정한다.
	}

	@Override
	public int getItemViewType(int position)
	{
		return cloudJsonGetter.getCloudJsonType(position);
	}

	/**
	 * Only the width and height of the FrameLayout parameters computed for the position's layout
	 * are copied; other fields are dropped.
	 */
	public LinearLayout.LayoutParams getLinearLayoutParam(int position)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);

			JSONObject cjo = cloudJsonGetter.getCloudJson(position);
			FrameLayout.LayoutParams fp = WildCardConstructor.getLayoutParam(context, cjo);

			lp.width = fp.width;
			lp.height = fp.height;

		return lp;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
			try
		{
			NativeObject jo = (NativeObject)targetDataJson.get(position);

			View v;

			// The grid recycles views by type, so a reused view was built from a layout of the
			// same type and only needs new data.
			if (convertView == null)
			{
				v = WildCardConstructor.constructLayer(context, null, cloudJsonGetter.getCloudJson(position), parentMeta, "2"/* 버전 2를 사용한다. */, parentMeta.wildCardConstructorInstanceCallback);
				convertView = v;
			}
			else
			{
				v = convertView;
			}

			// Data is bound on every call, for new and reused cells alike, so a recycled cell
			// shows its current row.
			WildCardConstructor.applyRule(context, v, jo);
		}
		catch (Exception e)
		{
			// Failures are printed and the current convertView is returned, or an empty cell when
			// none was built.
			e.printStackTrace();
			if (convertView == null) convertView = new WildCardFrameLayout(context);
	}

		return convertView;
	}

	/**
	 * 실제 리스트 뷰의 목록 수
	 */
	@Override
	public int getCount()
	{
		if (targetDataJson == null) return 0;
		// getLength returns a long, which is narrowed to int.
		return (int)targetDataJson.getLength();
	}
}
