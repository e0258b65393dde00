package kr.co.ralnodor.devil;

import android.view.View;

/**
 * A repeat item view kept with the template type it was built from, so it is reused only for an
 * item of the same type.
 */
public class CreatedViewType {
    public View view;
    public int type;

    public CreatedViewType(View view, int type) {
        this.view = view;
        this.type = type;
    }
}
