/*
 * Keeps text sizes as given and computes a negative top margin for each integer size from a fixed
 * dip table, converting it to pixels with the context's display metrics.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.util.TypedValue;

public class DefaultTextSizeChange implements WildCardConstructor.TextProcessCallback
{
	@Override
	public float getTextSizeDip(int textSize)
	{
		return textSize;
	}

	@Override
	public int getTopmarginPx(Context context, int textSize, boolean removeMargin)
	{
		float m = 0f;

		// Sizes 9 to 20 pick a dip offset; any other size keeps 0, so the method returns 0.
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

		// Sizes 14 to 20 get a margin 20% larger, e.g. 14 gives -3 * 1.2 = -3.6 dip.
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

		// The cast truncates toward zero, e.g. -3.6 dip at density 2 is -7.2 px and returns -7.
		return (int)m;
	}
}
