/*
 * Spaces the cells of a RecyclerView grid with mGridSize columns so that each gap between
 * neighbouring cells is about mSizeGridSpacingPx wide while the outer edges stay flush.
 * getItemOffsets picks each cell's offsets from its adapter position modulo the column count.
 * mNeedLeftSpacing carries state from one call to the next, so the result for a middle column
 * depends on cells being measured in position order.
 */
package kr.co.ralnodor.devil.camera;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DevilGridDevider extends RecyclerView.ItemDecoration {
    private int mSizeGridSpacingPx;
    private int mGridSize;

    private boolean mNeedLeftSpacing = false;

    public DevilGridDevider(int sizeGridSpacingPx, int gridSize) {
        mSizeGridSpacingPx = sizeGridSpacingPx;
        mGridSize = gridSize;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Worked example: width 1000, spacing 30 and 3 columns give selectedSpace 940 and
        // rightEdgeInset 333 - 313 = 20. The middle cell then gets left 10 and right 10, so each
        // gap totals 30. A column count of zero makes the integer division throw.
        float selectedSpace = (parent.getWidth() - mSizeGridSpacingPx * (mGridSize - 1));
        int rightEdgeInset = parent.getWidth() / mGridSize - (int)(selectedSpace / mGridSize);
        int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

        if (itemPosition < mGridSize) {
            outRect.top = 0;
        } else {
            outRect.top = mSizeGridSpacingPx;
        }

        if (itemPosition % mGridSize == 0) {
            outRect.left = 0;
            outRect.right = rightEdgeInset;
            mNeedLeftSpacing = true;
        } else if ((itemPosition + 1) % mGridSize == 0) {
            mNeedLeftSpacing = false;
            outRect.right = 0;
            outRect.left = rightEdgeInset;
        } else if (mNeedLeftSpacing) {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx - rightEdgeInset;
            // 끝에서 두 번째 칸이면 right를 지정
            if ((itemPosition + 2) % mGridSize == 0) {
                outRect.right = mSizeGridSpacingPx - rightEdgeInset;
            } else {
                outRect.right = mSizeGridSpacingPx / 2;
            }
        } else if ((itemPosition + 2) % mGridSize == 0) {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx / 2;
            outRect.right = mSizeGridSpacingPx - rightEdgeInset;
        } else {
            mNeedLeftSpacing = false;
            outRect.left = mSizeGridSpacingPx / 2;
            outRect.right = mSizeGridSpacingPx / 2;
        }
        outRect.bottom = 0;
    }
}
