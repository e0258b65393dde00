/*
 * Keeps a trail of timestamped raw touch points from the last second and reads it in two ways.
 * getFling classifies the trail as a fling in one of four directions or none. shouldIntercept
 * tests whether the points spread beyond 20dp on one axis. Callers add points in event order, so
 * the list stays sorted by time.
 */
package kr.co.ralnodor.devil.market.blockdrawer;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

public class DevilFlingChecker {

	public static final int FLING_NONE = 0;
	public static final int FLING_UP = 1;
	public static final int FLING_DOWN = 2;
	public static final int FLING_RIGHT = 3;
	public static final int FLING_LEFT = 4;

	public class DevilFlingCheckerItem {
		Point point;
		long time;
		public DevilFlingCheckerItem(Point point, long time) {
			this.point = point;
			this.time = time;
		}
	}

	/**
	 * Stays -1 until the first shouldIntercept call converts 20dp to pixels and caches the result,
	 * for example 60 pixels at density 3.
	 */
	int interceptSpread = -1;
	List<DevilFlingCheckerItem> list = new ArrayList<>();

	// Adds a point and drops points older than one second
	void addTouchPoint(Point p)
	{
		DevilFlingCheckerItem item = new DevilFlingCheckerItem(p, System.currentTimeMillis());
		long gap;
		long time = System.currentTimeMillis();
		int count;

		// Stale items are counted and then removed from the front, which works because points are
		// appended in time order.
		count = 0;
		for(DevilFlingCheckerItem it : list)
		{
			gap = time - it.time;
			if(gap > 1000) count++;
		}

		for(int a = 0; a < count; a++) list.remove(0);

		list.add(item);
	}

	int getFling()
	{
		if(list.size() == 0) return FLING_NONE;

		long gap;

		DevilFlingCheckerItem last = list.get(list.size()-1);
		DevilFlingCheckerItem first = list.get(0);
		// gap is the time span from the first to the last point; a gap of zero makes the float
		// divisions give infinity or NaN instead of throwing.
		gap = last.time - first.time;

		float xmin = 10000f;
		float xmax = 0f;
		float ymin = 10000f;
		float ymax = 0f;
		float vx;
		float vy;
		float speedx;
		float speedy;

		float rx = 0;
		float ry = 0;

		Point before = null;

		for(DevilFlingCheckerItem it : list)
		{
			if(xmin > it.point.x) xmin = it.point.x;
			if(xmax < it.point.x) xmax = it.point.x;

			if(ymin > it.point.y) ymin = it.point.y;
			if(ymax < it.point.y) ymax = it.point.y;

			if(before != null)
			{
				// The summed steps equal the net displacement from the first point to the last,
				// and their sign gives the direction.
				rx += it.point.x - before.x;
				ry += it.point.y - before.y;
			}

			before = it.point;
		}

		// Spread of the touch points per millisecond
		vx = (xmax - xmin) / gap;
		vy = (ymax - ymin) / gap;

		// The axis with the faster spread wins, and a fling needs more than 0.2 pixels per
		// millisecond; x going from 100 to 400 over 500 ms gives 0.6 with a positive rx, so
		// FLING_RIGHT.
		if(vx > vy)
		{
			speedx = vx;

			if(speedx > 0.2f)
			{
				if(rx > 0) return FLING_RIGHT;
				else return FLING_LEFT;
			}
		}
		else
		{
			speedy = vy;

			if(speedy > 0.2f)
			{
				if(ry > 0) return FLING_DOWN;
				else return FLING_UP;
			}
		}

		// History is cleared only when no fling is found; a detected fling leaves the points in
		// place.
		list.clear();

		return FLING_NONE;
	}

	public boolean shouldIntercept(Context context, boolean vertical)
	{
		if(interceptSpread == -1)
			interceptSpread = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

		float xmin = 10000f;
		float xmax = 0f;
		float ymin = 10000f;
		float ymax = 0f;

		float rx = 0;
		float ry = 0;

		Point before = null;

		for(DevilFlingCheckerItem it : list)
		{
			if(xmin > it.point.x) xmin = it.point.x;
			if(xmax < it.point.x) xmax = it.point.x;

			if(ymin > it.point.y) ymin = it.point.y;
			if(ymax < it.point.y) ymax = it.point.y;

			if(before != null)
			{
				rx += it.point.x - before.x;
				ry += it.point.y - before.y;
			}

			before = it.point;
		}

		// Interception needs more than five points and a spread greater than interceptSpread on the chosen
		// axis.
		if(list.size() > 5)
		{
			if(vertical)
			{
				if(Math.abs(ymax - ymin) > interceptSpread)
					return true;
			}
			else
			{
				if(Math.abs(xmax - xmin) > interceptSpread)
					return true;
			}
		}

		return false;
	}
}
