/*
 * Turns the host layout into a drawer that slides along one edge by changing its left or top
 * margin. created() reads the edge from "select2" and a start-closed flag from "select3". It then
 * installs an intercept callback and a touch listener and computes from (the closed margin) and to
 * (the open margin). The intercept callback takes over a drag once it spreads far enough along the
 * drawer's axis, unless the finger is over a scrolling child. The touch listener then follows the
 * finger with uiSet and, on release, opens or closes through naviUp or naviDown, chosen by fling
 * direction or by the nearer end. Both listeners write the shared touch start fields, and
 * callbacks registered by setCallback report opening and closing.
 */
package kr.co.ralnodor.devil.market.blockdrawer;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.ani.XMoveAnimation;
import kr.co.ralnodor.devil.core.ani.YMoveAnimation;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilBlockDrawerMarketComponent extends MarketComponent implements OnChartValueSelectedListener {

	public DevilBlockDrawerMarketComponent(Context context, JSONObject json, WildCardMeta meta, WildCardFrameLayout replaceView) { super(context, json, meta, replaceView); }

	@Override
	public void initialize()
	{
		super.initialize();
	}

	// Returns true if the screen point lies inside a scrollable child (RecyclerView or ScrollView)
	public boolean checkInScrollView(int x, int y, View v)
	{
		if(v instanceof RecyclerView || v instanceof ScrollView)
		{
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int posx = location[0];
			int posy = location[1];

			if(posx < x && x < posx + v.getWidth())
				if(posy < y && y < posy + v.getHeight())
					return true;
		}
		else if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) v;
			int cc = vg.getChildCount();
			for (int a = 0; a < cc; a++)
			{
				View child = vg.getChildAt(a);

				if(child instanceof ViewGroup)
				{
					boolean result = checkInScrollView(x, y, child);
					if(result) return result;
				}
			}
		}

		return false;
	}

	@Override
	public void created()
	{
		super.created();

		// "select2" picks the edge, and "select3" equal to "Y" makes the drawer start closed.
		final String direction = marketJson.optString("select2");
		final boolean isKeepClose = marketJson.optString("select3").equals("Y");

		replaceView.setTouchInterceptCallback(new WildCardFrameLayout.TouchInterceptCallback() {

			// The intercept callback owns its own fling checker, separate from the one in the
			// touch listener.
			DevilFlingChecker flingChecker;

			@Override
			public boolean onInterceptTouchEvent(MotionEvent motionEvent)
			{
				boolean result = false;

				if(flingChecker == null) flingChecker = new DevilFlingChecker();
				// Clearing on ACTION_DOWN means each new gesture is judged only by its own points.
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) flingChecker.list.clear();

				float touchCurrentX = motionEvent.getRawX();
				float touchCurrentY = motionEvent.getRawY();
				int x = (int) touchCurrentX;
				int y = (int) touchCurrentY;

				flingChecker.addTouchPoint(new Point(x, y));

				if(horizontal) result = flingChecker.shouldIntercept(context, false);
				else if(vertical) result = flingChecker.shouldIntercept(context, true);

				// Once the drag is taken over, the start point and start margins are reset to the
				// current position, because the touch listener then receives moves without its own
				// ACTION_DOWN and measures the drag from these values.
				if(result)
				{
					touchStartX = touchCurrentX;
					touchStartXOrigin = touchCurrentX;
					touchStartY = touchCurrentY;
					touchStartYOrigin = touchCurrentY;

					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) movingView.getLayoutParams();
					uiMenuStartX = lp.leftMargin;
					uiMenuStartY = lp.topMargin;

					touchTime = System.currentTimeMillis();
				}

				// A touch over a RecyclerView or ScrollView is never intercepted, so those
				// children keep their own scrolling.
				if(checkInScrollView(x, y, replaceView)) result = false;

				return result;
			}
		});

		replaceView.setOnTouchListener(new View.OnTouchListener() {

			DevilFlingChecker flingChecker;
			int pointerId;

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent)
			{
				// This checker is not cleared on ACTION_DOWN; it depends on one-second aging and
				// on getFling clearing it when no fling is found.
				if(flingChecker == null) flingChecker = new DevilFlingChecker();

				float touchCurrentX = motionEvent.getRawX();
				float touchCurrentY = motionEvent.getRawY();
				flingChecker.addTouchPoint(new Point((int)touchCurrentX, (int)touchCurrentY));

				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					pointerId = motionEvent.getPointerId(0);

					try
					{
						touchStartX = touchCurrentX;
						touchStartXOrigin = touchCurrentX;
						touchStartY = touchCurrentY;
						touchStartYOrigin = touchCurrentY;

						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) movingView.getLayoutParams();
						uiMenuStartX = lp.leftMargin;
						uiMenuStartY = lp.topMargin;

						touchTime = System.currentTimeMillis();
					}
					catch(Exception e)
					{
						// If reading the margins fails, pointerId is set to -1.
						pointerId = -1;
					}
				}
				else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE)
				{
					// New margin is the start margin plus the finger's travel; for example start
					// margin -300 with the finger moving from 50 to 130 gives -300 - (50 - 130) =
					// -220.
					float x = uiMenuStartX - (touchStartX - touchCurrentX);
					float y = uiMenuStartY - (touchStartY - touchCurrentY);

					if(horizontal) uiSet(x);
					else uiSet(y);

					// Cancels any running open or close animation so it does not fight the drag.
					stopMove();
				}
				else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
				{
					long time = System.currentTimeMillis();
					// A fling toward the drawer's own edge closes it (naviDown) and a fling away
					// opens it (naviUp); with no fling, judge picks the end nearer to the release
					// margin.
					int key = flingChecker.getFling();

					if(horizontal)
					{
						if(left)
						{
							if(key == DevilFlingChecker.FLING_LEFT) naviDown();
							else if(key == DevilFlingChecker.FLING_RIGHT) naviUp();
							else judge(uiMenuStartX - (touchStartX - touchCurrentX));
						}
						else if(right)
						{
							if(key == DevilFlingChecker.FLING_LEFT) naviUp();
							else if(key == DevilFlingChecker.FLING_RIGHT) naviDown();
							else judge(uiMenuStartX - (touchStartX - touchCurrentX));
						}
					}
					else if(vertical)
					{
						if(top)
						{
							if(key == DevilFlingChecker.FLING_UP) naviDown();
							else if(key == DevilFlingChecker.FLING_DOWN) naviUp();
							else judge(uiMenuStartY - (touchStartY - touchCurrentY));
						}
						else if(down)
						{
							if(key == DevilFlingChecker.FLING_UP) naviUp();
							else if(key == DevilFlingChecker.FLING_DOWN) naviDown();
							else judge(uiMenuStartY - (touchStartY - touchCurrentY));
						}
					}

					pointerId = -1;
				}

				return true;
			}
		});

		// Any other direction value leaves every flag false.
		right = false;
		down = false;
		top = false;
		left = false;

		vertical = false;
		horizontal = false;

		if("down".equals(direction))
		{
			vertical = true;
			down = true;
		}
		else if("up".equals(direction))
		{
			vertical = true;
			top = true;
		}
		else if("left".equals(direction))
		{
			horizontal = true;
			left = true;
		}
		else if("right".equals(direction))
		{
			horizontal = true;
			right = true;
		}

		// The parent must be a FrameLayout whose layout params have explicit sizes; for a right
		// drawer 300 wide in a 1080-wide root, from is 1080 and to is 780.
		FrameLayout parentFrameLayout = (FrameLayout) replaceView.getParent();
		FrameLayout.LayoutParams lpRoot = (FrameLayout.LayoutParams)parentFrameLayout.getLayoutParams();

		if(horizontal)
		{
			if(left)
			{
				// A left or top drawer is hidden at minus its own size and open at margin 0, so
				// for width 300 from is -300.
				from = - replaceView.getLayoutParams().width;
				to = 0;
			}
			else if(right)
			{
				from = lpRoot.width;
				to = lpRoot.width - replaceView.getLayoutParams().width;
			}
		}
		else if(vertical)
		{
			if(top)
			{
				from = - replaceView.getLayoutParams().height;
				to = 0;
			}
			else if(down)
			{
				from = lpRoot.height;
				to = lpRoot.height - replaceView.getLayoutParams().height;
			}
		}

		movingView = replaceView;

		// Snaps closed without animation and fires callbackDown if one is already set.
		if(isKeepClose) naviDown(false);
	}

	@Override
	public void update(Context context, NativeObject context$)
	{
		super.update(context, context$);
	}

	@Override
	public void migration(MarketComponent migrationItem)
	{
		super.migration(migrationItem);
	}

	/**
	 * Edits the current layout params in place and requests a layout so the new margins take
	 * effect.
	 */
	public void setFrame(int x, int y)
	{
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) replaceView.getLayoutParams();

		lp.leftMargin = x;
		lp.topMargin = y;

		replaceView.requestLayout();
	}

	public void naviUp()
	{
		naviUp((int)to, true);
	}

	/**
	 * Only a bottom drawer responds; it moves gap pixels out from its closed margin without firing
	 * callbackUp, so from 1920 with gap 200 goes to 1720.
	 */
	public void naviUpPreview(int gap)
	{
		if(horizontal) return;

		if(vertical)
		{
			if(top) return;

			if(down)
			{
				int target = (int)(from - gap);

				naviUp(target, false);
			}
		}
	}

	/**
	 * callbackUp fires when the animation starts, whereas naviDown fires callbackDown when its
	 * animation ends.
	 */
	public void naviUp(int target, final boolean willInvokeCallback)
	{
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) movingView.getLayoutParams();
		int start;

		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation)
			{
				if (willInvokeCallback && callbackUp != null) callbackUp.onComplete(new JSONObject());
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{

			}
		};

		if(horizontal)
		{
			start = lp.leftMargin;
			move(movingView, start, target, listener);
		}
		else
		{
			start = lp.topMargin;
			move(movingView, start, target, listener);
		}
	}

	public void naviDown()
	{
		naviDown(true);
	}

	/**
	 * With isMoving false, the margin is set directly to from and callbackDown fires at once.
	 */
	public void naviDown(boolean isMoving)
	{
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) movingView.getLayoutParams();
		int target;
		int start;

		if(isMoving)
		{
			Animation.AnimationListener listener = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation) {
					if (callbackDown != null) callbackDown.onComplete(new JSONObject());
				}
			};

			if (horizontal) {
				start = lp.leftMargin;
				target = (int) from;
				move(movingView, start, target, listener);
			} else {
				start = lp.topMargin;
				target = (int) from;
				move(movingView, start, target, listener);
			}
		}
		else
		{
			if(horizontal) setFrame((int)from, lp.topMargin);
			else setFrame(lp.leftMargin, (int)from);

			if (callbackDown != null) callbackDown.onComplete(new JSONObject());
		}
	}

	/**
	 * The new AnimationSet is stored in animation so that stopMove can cancel it; the axis flag
	 * picks the X or Y move animation.
	 */
	public void move(View v, int start, int target, Animation.AnimationListener listener)
	{
		animation = new AnimationSet(true);
		animation.setAnimationListener(listener);

		if(horizontal) animation.addAnimation(new XMoveAnimation(v, start, target));
		else animation.addAnimation(new YMoveAnimation(v, start, target));

		replaceView.startAnimation(animation);
	}

	/**
	 * Goes to whichever end is nearer to the given margin, and a tie opens; with from -300, to 0
	 * and value -200, a = 100 and b = 200, so the drawer closes.
	 */
	public void judge(float uiCenterX)
	{
		float a = Math.abs(from - uiCenterX);
		float b = Math.abs(to - uiCenterX);

		if(a < b) naviDown();
		else naviUp();
	}

	public void stopMove()
	{
		if(animation == null) return;

		animation.cancel();
		animation = null;
	}

	/**
	 * Clamps value between from and to. Left and top drawers have from below to, while right and
	 * bottom drawers have from above to, so the comparisons flip; for a right drawer with from
	 * 1080 and to 780, a value of 700 becomes 780.
	 */
	public void uiSet(float value)
	{
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) movingView.getLayoutParams();

		float f = from;
		float t = to;

		if(horizontal)
		{
			if(left)
			{
				if(value < f) lp.leftMargin = (int) f;
				else if (value > t) lp.leftMargin = (int) t;
				else lp.leftMargin = (int) value;
			}
			else
			{
				if(value > f) lp.leftMargin = (int) f;
				else if (value < t) lp.leftMargin = (int) t;
				else lp.leftMargin = (int) value;
			}
		}
		else
		{
			if(top)
			{
				if(value < f) lp.topMargin = (int) f;
				else if (value > t) lp.topMargin = (int) t;
				else lp.topMargin = (int) value;
			}
			else
			{
				if(value > f) lp.topMargin = (int) f;
				else if (value < t) lp.topMargin = (int) t;
				else lp.topMargin = (int) value;
			}
		}

		movingView.setLayoutParams(lp);
	}

	/**
	 * Holds the running open or close animation, or null after stopMove.
	 */
	AnimationSet animation;

	/**
	 * from and to are margins along the drawer's axis, from for fully closed and to for fully
	 * open.
	 */
	float from;
	float to;

	DevilBlockDrawerCallback callbackUp;
	DevilBlockDrawerCallback callbackDown;

	boolean vertical;
	boolean horizontal;

	boolean right;
	boolean down;
	boolean top;
	boolean left;

	View movingView;

	/**
	 * Touch start values are written on ACTION_DOWN and whenever the intercept callback takes over
	 * a drag.
	 */
	float touchStartX;
	float touchStartY;
	float touchStartXOrigin;
	float touchStartYOrigin;

	/**
	 * Margins of the moving view at the start of the drag.
	 */
	float uiMenuStartX;
	float uiMenuStartY;
	long touchTime;

	/**
	 * Keys other than "up" and "down" are ignored, and a later call replaces the earlier callback.
	 */
	public void setCallback(String key, DevilBlockDrawerCallback callback)
	{
		if("up".equals(key)) callbackUp = callback;
		else if("down".equals(key)) callbackDown = callback;
	}

	public interface DevilBlockDrawerCallback
	{
		void onComplete(JSONObject json);
	}

	@Override
	public void onValueSelected(Entry e, Highlight h) { }

	@Override
	public void onNothingSelected() { }
}
