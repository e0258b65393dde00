/*
 * Sizes a progress view against a track view's layout parameters to show a rate out of 100, and
 * places an optional thumb at the progress edge. Vertical bars fill upward from the track's
 * bottom, and horizontal bars grow their width from the left. Every view passed in must carry
 * FrameLayout.LayoutParams.
 */
package kr.co.ralnodor.devil.extension;

import android.view.View;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.core.ani.DevilWidthAnimation;

public class ProgressUtil {

    public static void rateToView(int rate,
                                  boolean vertical,
                                  final View progressView,
                                  final View trackView,
                                  final View thumbView,
                                  boolean withAni){
        if(vertical){
            FrameLayout.LayoutParams trackLayoutParams = (FrameLayout.LayoutParams)trackView.getLayoutParams();
            float top = trackLayoutParams.topMargin;
            float height = trackLayoutParams.height;

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)progressView.getLayoutParams();
            // For example, a track with topMargin 20, height 200 and rate 30 gives calcHeight 60,
            // topMargin 160 and height 60. A 40-pixel-tall thumb then gets topMargin 140, centred
            // on the fill's top edge.
            float calcHeight = height * rate / 100;
            layoutParams.topMargin = (int)(top + height - calcHeight) ;
            layoutParams.height = (int)calcHeight;
            progressView.setLayoutParams(layoutParams);
            if(thumbView != null){
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)thumbView.getLayoutParams();
                lp.topMargin = layoutParams.topMargin - lp.height / 2;
                thumbView.setLayoutParams(lp);
            }
        }else {
            // The track's layout width is used, not its measured width, so the track needs an
            // explicit pixel width.
            float totalWidth = trackView.getLayoutParams().width;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)progressView.getLayoutParams();
            float calcWidth = totalWidth * rate / 100;
            int targetWidth = (int)(calcWidth);

            // Animation runs only without a thumb, because the thumb position below reads
            // layoutParams.width, which is set at once only on the direct path.
            if(withAni && thumbView == null)
                progressView.startAnimation(new DevilWidthAnimation(progressView, layoutParams.width, targetWidth));
            else {
                layoutParams.width = targetWidth;
                progressView.setLayoutParams(layoutParams);
            }

            if(thumbView != null){
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)thumbView.getLayoutParams();
                // For example, a track 300 wide at rate 50 gives width 150. With leftMargin 0 and
                // a thumb 20 wide, the thumb's leftMargin is 140.
                lp.leftMargin = layoutParams.leftMargin + layoutParams.width - lp.width / 2;
                thumbView.setLayoutParams(lp);
            }
        }
    }
}
