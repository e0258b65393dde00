/*
 * Shrinks text by one size step: the dip size comes from the input minus one, and the top margin
 * uses the same table as DefaultTextSizeChange looked up one size lower, then converted to pixels.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.util.TypedValue;

public class DefaultTextSizeChangeForPhoneLandscape implements WildCardConstructor.TextProcessCallback
{
	@Override
	public float getTextSizeDip(int textSize)
	{
		int ret = textSize-1;

		// Results 9 to 14 are raised back by one, so inputs 10 to 15 keep their size and 16 also
		// gives 15; e.g. 12 gives 11 then 12, while 9 gives 8.
		switch(ret)
		{
			case 9:
				ret = 10;
				break;

			case 10:
				ret = 11;
				break;

			case 11:
				ret = 12;
				break;

			case 12:
				ret = 13;
				break;

			case 13:
				ret = 14;
				break;

			case 14:
				ret = 15;
				break;
		}

		return ret;
	}

	@Override
	public int getTopmarginPx(Context context, int textSize, boolean removeMargin)
	{
		float m = 0f;
		// The lookup uses the size one lower, e.g. input 15 takes the size-14 value of -3 dip, and
		// removeMargin tests the lowered size too.
		textSize = textSize-1;

		switch(textSize)
		{
			case 9:
			case 10:
				m = -2.54f;
				break;

			case 11:
				m = -2.55f;
				break;

			case 12:
				m = -2.58f;
				break;

			case 13:
				m = -2.2f;
				break;

			case 14:
				m = -3f;
				break;

			case 15:
				m = -2.9f;
				break;

			case 16:
				m = -3.15f;
				break;

			case 17:
				m = -3.3f;
				break;

			case 18:
				m = -4.15f;
				break;

			case 19:
				m = -4.4f;
				break;

			case 20:
				m = -4.5f;
				break;

			default:
				break;
		}

		if (removeMargin) switch(textSize)
		{
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				m = m + 0.2f * m;
		}

		m = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, m, context.getResources().getDisplayMetrics());

		return (int)m;
	}
}
