/*
 * Lays out adapter items as a grid of horizontal row layouts stacked vertically, reuses cell views
 * across refreshes, and paints cell edge lines over the children. notifyDataSetChanged walks the
 * adapter and places each item at row idx/col and column idx%col. For each placed cell, lineCheck
 * records in shared boolean and color arrays which edges to draw and in what color. dispatchDraw
 * then reads those arrays, bounded by the size from setColAndRow and spaced by the last cell's
 * width and height.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.RepeatRuleGridViewAdapter;
import kr.co.ralnodor.devil.StaticConfig;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.extra.FlexScreen;

public class WildCardGridView extends LinearLayout{
    public static final String TAG = "CellGridView";
    Context context;
    private final static int NO_OPEN = -1;
    private final int LEN = 100;
    private int openingRowIndex = NO_OPEN;
    private boolean bottomLineOnly = false;

    int screenWidth = 1;

    public List<View> repeatViews = new ArrayList<>();

    /**
     * Edge flags indexed [row][col]. lineRow marks the horizontal edge above cell (row,col), so
     * [row+1] is the edge below it; lineCol marks the vertical edge left of the cell, so [col+1]
     * is its right edge. Edge indices reach row and col themselves, so both must stay below LEN.
     */
    boolean[][] lineRow = new boolean[LEN][LEN];
    boolean[][] lineCol = new boolean[LEN][LEN];

    /**
     * Per-edge colors with the same indexing as the flags, filled by lineCheck and read when each
     * edge is drawn.
     */
    int[][] lineRowColor = new int[LEN][LEN];
    int[][] lineColColor = new int[LEN][LEN];

    int lineColor = Color.parseColor("#dddddd");
    /**
     * Line spacing taken from the layout params of the last placed cell, so drawn lines match the
     * cells only when every cell has this size.
     */
    int colW;
    int rowH;
    RepeatRuleGridViewAdapter adapter = null;
    boolean outerLine;
    boolean innerLine;

    Paint paint = null;

    /**
     * Grid size in cells as given by setColAndRow; col splits each adapter index into row and
     * column, and both bound the drawing loops.
     */
    int row = 1;
    int col = 1;
    int lineWidth;
    int dp1 = 1;
    
    /**
     * Row layouts kept across refreshes; unused ones are hidden rather than removed.
     */
    List<View> rowViews = new ArrayList<>();

    public WildCardGridView(Context context) {
        super(context);
        init(context);
    }

    public WildCardGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Cells detached from a row because their type no longer matched, kept by view type until a
     * later cell of that type needs one.
     */
    Map<Integer, List<View>> gridViewCacheByType = new HashMap<Integer, List<View>>();

    /**
     * Resets only the flags inside the current (row+1) by (col+1) edge area; colors are left for
     * lineCheck to overwrite.
     */
    public void clearLineInfo(){
        for(int i=0; i<row+1; i++){
            for(int j=0; j<col+1; j++){
                lineRow[i][j] = false;
                lineCol[i][j] = false;
            }
        }
    }

    public void init(Context context){
        this.context = context;
        this.setOrientation(VERTICAL);
        openingRowIndex = NO_OPEN;
        this.screenWidth = FlexScreen.getInstance().getScreenWidth();

        dp1 = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP
                , 1
                , context.getResources().getDisplayMetrics() );
    }

    public void setOuterLine(boolean b){
        outerLine = b;
        // lineWidth is 1dp in pixels; until this or setInnerLine runs it stays 0 and lines have no
        // thickness.
        lineWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP
                , 1
                , context.getResources().getDisplayMetrics() );
    }

    public void setColAndRow(int col, int row){
        this.col = col;
        this.row = row;
    }

    public void setInnerLine(boolean b){
        innerLine = b;
        lineWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP
                , 1
                , context.getResources().getDisplayMetrics() );
    }

    /**
     * The Paint used by the drawing methods is created only here, so this must run before any edge
     * is drawn.
     */
    public void setLineColor(String str){
        this.lineColor = Color.parseColor(str);
        paint = new Paint();
        paint.setColor(lineColor);
    }

    public void notifyDataSetChanged(){
        repeatViews.clear();

        if(innerLine || outerLine) clearLineInfo();
        // Hiding every row first leaves rows beyond the new item count hidden after a shrink.
        for(int i=0; i<rowViews.size(); i++) rowViews.get(i).setVisibility(View.GONE);

        int cnt = adapter.getCount();
        for(int idx=0; idx<cnt; idx++){
            LinearLayout childLinearLayout;

            int viewType = adapter.getItemViewType(idx);
            int indexRow = idx/col;
            int indexCol = idx%col;

            // A new row layout is added only when the index reaches past the existing rows.
            if(indexRow>=this.getChildCount()){
                childLinearLayout = new LinearLayout(context);
                childLinearLayout.setOrientation(HORIZONTAL);
                this.addView(childLinearLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                rowViews.add(childLinearLayout);
            }else{
                childLinearLayout = (LinearLayout) rowViews.get(indexRow);
            }
            childLinearLayout.setVisibility(View.VISIBLE);
            ((LayoutParams)childLinearLayout.getLayoutParams()).setMargins(0, 0, 0, 0);

            // At the first column the whole row's cells are hidden, so leftover cells past the new
            // count stay hidden; each placed cell is made visible again below.
            if(indexCol==0){
                for(int i=0; i<childLinearLayout.getChildCount(); i++){
                    childLinearLayout.getChildAt(i).setVisibility(View.GONE);
                }
            }

            if( gridViewCacheByType.get(viewType) == null ) gridViewCacheByType.put(viewType, new ArrayList<View>());

            // Reuse the existing cell if its view type matches, otherwise move it to the type cache
            View convertView = null;
            if(indexCol<childLinearLayout.getChildCount()) {
                // The tag holds the view type stored when this cell was last placed.
                int originViewType = (int) childLinearLayout.getChildAt(indexCol).getTag(StaticConfig.RidwcVpPosition);
                if (viewType == originViewType) {
                    convertView = childLinearLayout.getChildAt(indexCol);
                } else {
                    View removedView = childLinearLayout.getChildAt(indexCol);
                    // Removing the mismatched cell shifts later cells in this row one slot left.
                    childLinearLayout.removeViewAt(indexCol);

                    gridViewCacheByType.get(originViewType).add(removedView);
                }
            }
            // Falls back to the type cache, taking its oldest entry first.
            if(convertView==null && gridViewCacheByType.get(viewType).size()>0){
                List<View> cacheLs = gridViewCacheByType.get(viewType);
                convertView = cacheLs.get(0);
                cacheLs.remove(0);
            }

            View view = adapter.getView( idx, convertView, null);
            view.setTag(StaticConfig.RidwcVpPosition, viewType);
            repeatViews.add(view);

            // A cell reused in place already has a parent; only new or cached views are inserted
            // at the column slot with the adapter's layout params.
            if(view.getParent()==null) {
                childLinearLayout.addView(view, indexCol);
                view.setLayoutParams(adapter.getLinearLayoutParam(idx));
            }
            view.setVisibility(View.VISIBLE);

            colW = view.getLayoutParams().width;
            rowH = view.getLayoutParams().height;

            // The cast requires the adapter to return WildCardFrameLayout views.
            lineCheck((WildCardFrameLayout)view, idx);
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Lines are drawn after the children so they sit on top of the cells.
        super.dispatchDraw(canvas);

        for(int i=0; i<row+1; i++)
            for(int j=0; j<col; j++)
                if(lineRow[i][j])
                    drawLineRow(i, j, canvas);

        for(int i=0; i<row; i++)
            for(int j=0; j<col+1; j++)
                if(lineCol[i][j])
                    drawLineCol(i, j, canvas);
    }

    public void setAdapter(RepeatRuleGridViewAdapter adapter){
        this.adapter = adapter;
    }

    public BaseAdapter getAdapter(){
        return adapter;
    }

    /**
     * With colW 100 and rowH 80, edge (2,1) spans x 100..200 at y 160.
     */
    void drawLineRow(int row, int col, Canvas canvas){
        int maxRow = this.row;
        float l = colW*col;
        float r = l+colW;
        float t = rowH*row;
        float b = t+ lineWidth;

        paint.setColor( lineRowColor[row][col] );

        // The bottom-most edge is drawn just above its y, e.g. 157..160 for lineWidth 3, so it
        // stays inside the view.
        if(row>=maxRow) {
            canvas.drawRect(l, t-lineWidth, r, t, paint);
        }else {
            canvas.drawRect(l, t, r, b, paint);
        }
    }

    void drawLineCol(int row, int col, Canvas canvas){
        int maxCol = this.col;
        float l = colW*col;
        float r = l+ lineWidth;
        float t = rowH*row;
        float b = t+rowH;

        paint.setColor( lineColColor[row][col] );

        // The right-most edge is likewise drawn just left of its x to stay inside the view.
        if(col>=maxCol) {
            canvas.drawRect(l-lineWidth, t, l, t+rowH, paint);
        }else {
            canvas.drawRect(l, t, r, b, paint);
        }
    }

    void lineCheck(WildCardFrameLayout item, int index){
        if(!(innerLine || outerLine)) return;

        // With col 3, index 5 gives row 1, column 2, so its bottom edge is lineRow[2][2] and its
        // right edge lineCol[1][3].
        int targetRow = index / col;
        int targetCol = index % col;

        if(item==null){
            lineRow[targetRow][targetCol] = true;
            lineRow[targetRow+1][targetCol] = false;

            lineCol[targetRow][targetCol] = targetRow != 0;
            lineCol[targetRow][targetCol+1] = false;
        }else {
            // A present cell turns on all four of its edges.
            lineRow[targetRow][targetCol] = true;
            lineRow[targetRow+1][targetCol] = true;

            lineCol[targetRow][targetCol] = true;
            lineCol[targetRow][targetCol+1] = true;
        }

        // An item with its own border hands its color to the grid lines and hides its border
        boolean itemUseBorder = item.getBorderWidth()>0f || item.getTag(R.id.wcTimer)!=null;
        int nowLineColor = lineColor;
        if(itemUseBorder) {
            nowLineColor = item.getBorderColor();
            item.setBorderColor(item.getBorderColor(), 0);
            item.setTag(R.id.wcTimer, "hideBorder");
        }

        // Top and left edges shared with a neighbour keep the color the neighbour gave as its
        // bottom or right edge, unless this cell has its own border or lies on the first row or
        // column.
        if(itemUseBorder || targetRow == 0)
            lineRowColor[targetRow][targetCol] = nowLineColor;
        lineRowColor[targetRow+1][targetCol] = nowLineColor;

        if(itemUseBorder || targetCol == 0)
            lineColColor[targetRow][targetCol] = nowLineColor;
        lineColColor[targetRow][targetCol+1] = nowLineColor;
    }

    int innerMargin;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.getMeasuredHeight();
    }
}
