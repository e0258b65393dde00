/*
 * Builds a RecyclerView list from the elements of a Rhino NativeArray. getItemViewType asks the
 * CloudJsonGetter for a type per position, and onCreateViewHolder passes that type back to the
 * getter to get the JSON layout, which WildCardConstructor turns into a view. onBindViewHolder
 * applies the element's data to that view with applyRule. The getter must be set before the list
 * is shown, because both calls use it without a null check. Optional callbacks report binds of
 * sticky rows, every successful bind, and reaching the last element after the user has dragged the
 * list.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class RepeatRuleRecyclerViewAdapter extends RecyclerView.Adapter {
    public static final String TAG = "DEVIL_RULE_REPEAT";
    Context context ;
    WildCardMeta parentMeta = null;
    CloudJsonGetter cloudJsonGetter = null;
    /**
     * Rows to show, one per element; null means an empty list rather than an error.
     */
    NativeArray targetDataJson = null;
    /**
     * Compared with each layout's "name" when a holder is created, to mark holders whose layout is
     * the sticky one.
     */
    String stickyViewLayerName = null ;
    /**
     * Passed to constructLayer, and also chooses which root margins onCreateViewHolder clears.
     */
    String repeatType = null;
    CellUpdateCallback cellUpdateCallback = null ;
    StickyUpdateCallback stickyUpdateCallback = null ;
    DraggedCallback draggedCallback = null ;
    LastItemCallback lastItemCallback = null ;
    public RepeatRuleRecyclerViewAdapter(Context context, WildCardMeta parentMeta) {
        this.context = context ;
        this.parentMeta = parentMeta ;
    }
    public void setTargetDataJson(NativeArray targetDataJson) {
        this.targetDataJson = targetDataJson ;
    }
    public void setCloudJsonGetter(CloudJsonGetter cloudJsonGetter) {
        this.cloudJsonGetter = cloudJsonGetter ;
    }
    @Override
    public int getItemCount()  {
        if ( targetDataJson == null ) {
            return 0 ;
        } else {
            // NativeArray reports a long length, so it is cast to the int that RecyclerView
            // expects.
            return (int) targetDataJson.getLength() ;
        }
    }
    @Override
    public int getItemViewType(int position) {
        // The value returned here is passed back into getCloudJson as a view type, not as a
        // position, so the getter must map type values to layouts.
        return cloudJsonGetter.getCloudJsonType(position) ;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        WhViewHolder rtn = null ;

        try {
            JSONObject layerJson = cloudJsonGetter.getCloudJson(viewType) ;
            // The view is built with no parent. Its layout params are then cast to
            // FrameLayout.LayoutParams, so any other params type throws and ends up in the catch
            // below.
            View view = WildCardConstructor.constructLayer(context, null, layerJson, parentMeta, repeatType, parentMeta.wildCardConstructorInstanceCallback) ;
            // Clears the margin along the repeat axis. For example, "1" or "5" zeroes only
            // topMargin and keeps the left offset. A null or unrecognised repeatType falls to the
            // last branch, which zeroes both margins.
            if ( ( "0".equals(repeatType) ) || ( "4".equals(repeatType) ) ) {
                ((FrameLayout.LayoutParams)view.getLayoutParams()).leftMargin = 0;
            } else if ( ( "1".equals(repeatType) ) || ( "5".equals(repeatType) ) ) {
                ((FrameLayout.LayoutParams)view.getLayoutParams()).topMargin = 0;
            } else {
                ((FrameLayout.LayoutParams)view.getLayoutParams()).leftMargin = 0;
                ((FrameLayout.LayoutParams)view.getLayoutParams()).topMargin = 0;
            }
            rtn = new WhViewHolder(view) ;
            rtn.sticky = false ;
            // Sticky is decided once, when the holder is created. Every holder of the same layout
            // therefore shares the same flag, however often it is rebound.
            if ( stickyViewLayerName != null ) {
                if ( layerJson.optString("name").equals(stickyViewLayerName) ) {
                    rtn.sticky = true ;
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            DevilExceptionHandler.handle(e);
            // Returns an empty layout carrying a fresh WildCardMeta so RecyclerView never receives
            // a null holder. Later binds then run applyRule on this empty layout.
            WildCardFrameLayout wildCardFrameLayout = new WildCardFrameLayout(context) ;
            wildCardFrameLayout.setTag(R.id.wcMeta, new WildCardMeta()) ;
            rtn = new WhViewHolder(wildCardFrameLayout) ;
        }
        return rtn ;
    }

    public void setStickyViewLayerName(String stickyViewLayerName) {
        this.stickyViewLayerName = stickyViewLayerName ;
    }

    public void setRepeatType(String repeatType) {
        this.repeatType = repeatType ;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns WhViewHolder instances.
        if ( ((WhViewHolder)holder).sticky ) {
            if ( stickyUpdateCallback != null  ) {
                stickyUpdateCallback.onUpdate(position);
            }
        }
        // An element of another type fails inside the try, like other bind errors.
        try {
            NativeObject childDataJson = (NativeObject) targetDataJson.get(position) ;
            WildCardConstructor.applyRule(context, (ViewGroup) holder.itemView, childDataJson) ;
            // Records the bound position on the row view so other code can map the view back to
            // its element.
            holder.itemView.setTag(R.id.wcVpPosition, position) ;
            // Fires once per drag. The flag is armed by a drag and cleared here. For example, with
            // 10 items a bind of position 9 after a drag posts the callback, but rebinding 9
            // without a new drag does not.
            if ( (position == targetDataJson.getLength()-1) && ( lastItemCallback != null ) && (readyToCallScrollEnd) ) {
                readyToCallScrollEnd = false ;
                // Posting defers the callback until after the current bind has returned, instead
                // of running it in the middle of it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lastItemCallback.update() ;
                        } catch ( Exception e ) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                }) ;
            }
            // Reached only when applyRule succeeded; a bind error skips this callback.
            if ( cellUpdateCallback != null ) {
                cellUpdateCallback.update(this,(WhViewHolder) holder);
            }
        } catch ( Exception e ) {
            DevilExceptionHandler.handle(e);
        }
    }

    public class WhViewHolder extends RecyclerView.ViewHolder {
        public boolean sticky = false ;
        public WhViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface CellUpdateCallback{
        void update(RepeatRuleRecyclerViewAdapter adapter, WhViewHolder holder) ;
    }
    public interface LastItemCallback {
        void update() ;
    }
    /**
     * getCloudJson receives the type values produced by getCloudJsonType.
     */
    public interface CloudJsonGetter {
        org.json.JSONObject getCloudJson(int position);
        int getCloudJsonType(int position) ;
    }
    public interface StickyUpdateCallback{
        void onUpdate(int position) ;
    }
    /**
     * This adapter only stores the callback and hands it out through getDraggedCallback; it never
     * calls endDrag itself.
     */
    public interface DraggedCallback{
        void endDrag() ;
    }

    public void setStickyUpdateCallback(StickyUpdateCallback stickyUpdateCallback) {
        this.stickyUpdateCallback = stickyUpdateCallback ;
    }

    public void setDraggedCallback(DraggedCallback draggedCallback) {
        this.draggedCallback = draggedCallback ;
    }

    public DraggedCallback getDraggedCallback() {
        return draggedCallback ;
    }

    public void setLastItemCallback(LastItemCallback lastItemCallback) {
        this.lastItemCallback = lastItemCallback ;
    }

    public void setCellUpdateCallback(CellUpdateCallback cellUpdateCallback) {
        this.cellUpdateCallback = cellUpdateCallback ;
    }

    /**
     * A one-shot flag. preventNextUpdate sets it, and consumeNextUpdate returns it and clears it.
     * The adapter itself never reads the flag.
     */
    boolean preventNextUpdate = false ;
    public void preventNextUpdate() {
        preventNextUpdate = true ;
    }

    public boolean consumeNextUpdate() {
        boolean rtn = preventNextUpdate ;
        preventNextUpdate = false ;
        return rtn ;
    }


    /**
     * Armed by onScrollStateChanged and cleared when the last element is bound. RecyclerView does
     * not call this adapter method on its own, so the owner has to forward scroll states to it,
     * for example from a scroll listener.
     */
    boolean readyToCallScrollEnd = false ;
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if ( newState == RecyclerView.SCROLL_STATE_DRAGGING ){
            readyToCallScrollEnd = true ;
        }
    }
}
