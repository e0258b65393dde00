/*
 * Item decoration that puts a fixed left gap before every item except the one at layout position
 * 0. With a margin of 10, item 0 gets 0 and every later item gets 10, which spaces items apart
 * without indenting the start of the list; the other edges are left unchanged.
 */
package kr.co.ralnodor.devil;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RepeatRuleRecyclerViewMargin extends RecyclerView.ItemDecoration {
    private int margin ;
    public RepeatRuleRecyclerViewMargin(int margin) {
        this.margin = margin ;
    }
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if ( parent.getChildLayoutPosition(view) == 0 ) {
            outRect.left = 0;
        } else {
            outRect.left = margin ;
        }
    }

}
