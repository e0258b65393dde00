/*
 * Shows a bar, line or pie chart (MPAndroidChart) inside the component's replaceView. The chart
 * kind comes from the market JSON key "select3", and the data path comes from "select2".
 * initialize builds and styles the chart once. Each update resolves the path against the bound
 * Rhino object, turns the result into JSON and rebuilds the data sets. The "keys" array gives one
 * series or slice per entry, and the "list" array gives one x position per row. Bar and line share
 * the chart field and its setup, while pie uses pie_chart, so update depends on the type, dataPath
 * and chart fields that initialize sets.
 */
package kr.co.ralnodor.devil.market.chart;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilChartComponent extends MarketComponent implements OnChartValueSelectedListener {
    /**
     * Fallback colors for keys that have no "color", picked by key index modulo 7, so the eighth
     * key (i = 7) reuses the first color.
     */
    final String[] DEFAULT_COLOR_LIST = new String[]{"#6597EA", "#9AB84E", "#E14835", "#EF8733", "#5ECDD7", "#CC7CCC","#F5C042"};
    /**
     * Holds a BarChart or a LineChart; it stays null when the type is "pie" or unrecognised.
     */
    BarLineChartBase chart;
    /**
     * Set only when the type is "pie".
     */
    PieChart pie_chart;
    String type;
    String dataPath;

    public DevilChartComponent(Context context, JSONObject json, WildCardMeta meta, WildCardFrameLayout parentView) {
        super(context,json,meta,parentView);
    }
    @Override
    public void initialize(){
        super.initialize();
        // optString gives an empty string when a key is absent; that matches no branch below, so
        // no chart view is created and update then does nothing.
        type = this.marketJson.optString("select3");
        dataPath = this.marketJson.optString("select2");
        if("bar".equals(type)){
            chart = new BarChart(context);
            ((BarChart)chart).setDrawBarShadow(false);
            ((BarChart)chart).setDrawValueAboveBar(true);
            // The bar-only options above are applied before the shared setup, which works only
            // through BarLineChartBase.
            createBarChart();
        }else if("line".equals(type)){
            chart = new LineChart(context);
            // Line charts reuse the bar setup because every call in it is on the common
            // BarLineChartBase type.
            createBarChart();
        }else if("pie".equals(type)){
            pie_chart = new PieChart(context);
            createPieChart();
        }
    }
    public void createBarChart(){
        // The chart is attached to replaceView first and then configured in place.
        replaceView.addView(chart);
        chart.getDescription().setEnabled(false);
        chart.setOnChartValueSelectedListener(this);
        chart.setMaxVisibleValueCount(60);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // A granularity of 1 keeps x labels on whole numbers, which are the row indices of "list"
        // used by the label formatter in update.
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // The left axis starts at zero unless an update supplies "ymin".
        leftAxis.setAxisMinimum(0f);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        // The right axis keeps its lines and spacing but shows no label text, because every value
        // formats to an empty string.
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "";
            }
        });
        rightAxis.setLabelCount(5,false);
        rightAxis.setSpaceTop(15f);
        rightAxis.setAxisMinimum(0f);
        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);
        l.setYEntrySpace(4);

        // Extra bottom offset leaves room for the legend placed below the chart.
        chart.setExtraOffsets(0f, 0f, 0f, 8f);
    }

    public void createPieChart(){
        replaceView.addView(pie_chart);
        // Slices are drawn as percentages of the total; PercentFormatter in pieChartUpdate then
        // appends the percent sign.
        pie_chart.setUsePercentValues(true);
        pie_chart.getDescription().setEnabled(false);
        pie_chart.setExtraOffsets(5, 10, 5, 5);

        pie_chart.setDragDecelerationFrictionCoef(0.95f);

        pie_chart.setCenterText("");

        pie_chart.setDrawHoleEnabled(true);
        pie_chart.setHoleColor(Color.WHITE);

        pie_chart.setTransparentCircleColor(Color.WHITE);
        pie_chart.setTransparentCircleAlpha(110);

        // A hole of 58 percent of the radius inside a 61 percent translucent circle leaves a 3
        // percent translucent band around the hole.
        pie_chart.setHoleRadius(58f);
        pie_chart.setTransparentCircleRadius(61f);

        pie_chart.setDrawCenterText(true);

        pie_chart.setRotationAngle(0);
        // enable rotation of the chart by touch
        pie_chart.setRotationEnabled(true);
        pie_chart.setHighlightPerTapEnabled(true);

        pie_chart.setOnChartValueSelectedListener(this);
        pie_chart.animateY(400, Easing.EaseInOutQuad);

        Legend l = pie_chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
        pie_chart.setEntryLabelColor(Color.WHITE);
        pie_chart.setEntryLabelTextSize(12f);
    }

    @Override
    public void update(Context context, NativeObject data){
        super.update(context,data);
        // Types other than the three handled ones are ignored here as well.
        if("bar".equals(type) || "line".equals(type)){
            barOrLineChartUpdate(context,data);
        }else if("pie".equals(type)){
            pieChartUpdate(context,data);
        }
    }

    public void barOrLineChartUpdate(Context context, NativeObject data){
        // The value at dataPath must be a NativeObject for this cast. Its "list" and "keys" arrays
        // must both be present, since the loops below dereference them.
        NativeObject dataPathResult = (NativeObject) MappingSyntaxInterpreter.getJsonWithPath(data,dataPath);
        JSONObject resultData = RhinoUtil.toJsonObject(dataPathResult);
        final JSONArray list = resultData.optJSONArray("list");
        JSONArray keys = resultData.optJSONArray("keys");

        // These axis overrides apply only when their key is present. A value set by an earlier
        // update stays on the axis when a later payload omits the key.
        if(resultData.has("ymax")){
            chart.getAxisLeft().setAxisMaximum((float)resultData.optDouble("ymax"));
        }
        if(resultData.has("ymin")){
            chart.getAxisLeft().setAxisMinimum((float)resultData.optDouble("ymin"));
        }
        if(resultData.has("ylabel_count")){
            // Passing true forces exactly this many evenly spaced labels.
            chart.getAxisLeft().setLabelCount(resultData.optInt("ylabel_count"),true);
        }
        if(resultData.has("ylabel_granularity")){
            chart.getAxisLeft().setGranularity((float)resultData.optDouble("ylabel_granularity"));
        }
        if("bar".equals(type)){
            List<IBarDataSet> dataSets = new ArrayList<>();
            // Each key becomes one BarDataSet. Row k gives the entry (k, row[key]), and a row
            // without that key yields NaN because optDouble has no default here.
            for(int i = 0  ; i < keys.length() ; i++){
                JSONObject keyData = keys.optJSONObject(i);
                String key = keyData.optString("key");
                // With no "color", the third key (i = 2) gets the third default color.
                String color = keyData.optString("color",DEFAULT_COLOR_LIST[i % DEFAULT_COLOR_LIST.length]);
                String legend = keyData.optString("legend","No Legend");
                List<BarEntry> entries = new ArrayList<>();
                for(int k = 0 ; k< list.length() ; k++){
                    JSONObject item = list.optJSONObject(k);
                    entries.add(new BarEntry(k,(float)item.optDouble(key)));
                }


                BarDataSet dataSet = new BarDataSet(entries,legend);
                // parseColor throws IllegalArgumentException when the color string is not a
                // recognised format.
                dataSet.setColor(Color.parseColor(color));
                dataSet.setDrawIcons(false);
                dataSets.add(dataSet);
            }
            BarData barData = new BarData(dataSets);
            barData.setValueTextSize(10f);
            chart.getXAxis().setGranularity(1f);
            // Maps an x value back to the row at that index and shows its "name". A value with no
            // row, such as one past the last index, is printed as the number itself.
            chart.getXAxis().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    JSONObject item = list.optJSONObject((int) value);
                    if(item == null){
                        return ""+value;
                    }
                    return item.optString("name");
                }
            });
            // The data must be set before grouping, because getBarData() below reads it from the
            // chart.
            chart.setData(barData);
            // Side-by-side grouping applies only with two or more series. With 2 series, barWidth
            // = (1 - 0.3 - 0) / 2 = 0.35, each group is 2 × 0.35 + 0.3 = 1.0 wide, and 5 rows give
            // an x range from 0 to 5.
            if (dataSets.size() > 1) {
                int endPoint = list.length();
                float groupSpace = 0.3f;
                float startAt = 0f;
                float barSpace = 0f;
                float groupSize = endPoint;
                float barWidth = (1f-groupSpace-barSpace)/ dataSets.size();
                barWidth = barWidth - 0f;
                if(barWidth>=0){
                    barData.setBarWidth(barWidth);
                }

                if(groupSize!=-1) {
                    chart.getXAxis().setAxisMinimum(startAt);
                    // getGroupWidth uses the bar width set just above, so setBarWidth has to come
                    // first.
                    chart.getXAxis().setAxisMaximum(startAt + ((BarChart)chart).getBarData().getGroupWidth(groupSpace, barSpace) * groupSize);
                    // Centred labels put each row name in the middle of its group rather than at
                    // the group's start.
                    chart.getXAxis().setCenterAxisLabels(true);
                }

                // groupBars moves the bars so that group k starts at startAt plus k group widths.
                // It must run after the width is set.
                barData.groupBars(startAt, groupSpace, barSpace);
            }
            // Value labels on bars are blanked, so setDrawValueAboveBar from initialize shows no
            // text.
            barData.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return "";
                }
            });

            chart.invalidate();
        }else if("line".equals(type)){
            List<ILineDataSet> dataSets = new ArrayList<>();
            // Builds each series from the rows the same way as the bar branch, but as Entry points
            // drawn on a line.
            for(int i = 0  ; i < keys.length() ; i++){
                JSONObject keyData = keys.optJSONObject(i);
                String key = keyData.optString("key");
                String color = keyData.optString("color",DEFAULT_COLOR_LIST[i % DEFAULT_COLOR_LIST.length]);
                String legend = keyData.optString("legend","No Legend");
                List<Entry> entries = new ArrayList<>();
                for(int k = 0 ; k< list.length() ; k++){
                    JSONObject item = list.optJSONObject(k);
                    entries.add(new Entry(k,(float)item.optDouble(key)));
                }

                LineDataSet dataSet = new LineDataSet(entries,legend);
                int color2 = Color.parseColor(color);
                dataSet.setColor(color2);
                dataSet.setDrawIcons(false);
                // Cubic Bezier mode with intensity 0.2 draws a smoothed curve through the points.
                dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                dataSet.setCubicIntensity(0.2f);
                dataSet.setCircleColor(color2);
                // Making the hole the same color as the circle makes each point look solid.
                dataSet.setCircleHoleColor(color2);
                dataSet.setLineWidth(2);
                dataSet.setCircleHoleRadius(3f);
                dataSets.add(dataSet);
            }
            LineData lineData = new LineData(dataSets);
            lineData.setValueTextSize(10f);
            chart.getXAxis().setGranularity(1f);
            chart.getXAxis().setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    JSONObject item = list.optJSONObject((int)value);
                    if(item == null){
                        return ""+value;
                    }
                    return item.optString("name");
                }
            });
            // Point values are hidden the same way as in the bar branch.
            lineData.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return "";
                }
            });

            chart.setData(lineData);
            chart.invalidate();

        }
        // Lets the chart data recompute its derived values, such as its y range, after the data
        // sets are replaced.
        chart.getData().notifyDataChanged();
    }
    public void pieChartUpdate(Context context, NativeObject data){
        NativeObject dataPathResult = (NativeObject) MappingSyntaxInterpreter.getJsonWithPath(data,dataPath);
        JSONObject resultData = RhinoUtil.toJsonObject(dataPathResult);
        JSONArray list = resultData.optJSONArray("list");
        JSONArray keys = resultData.optJSONArray("keys");
        // A pie uses only the first row. Each key becomes one slice, and a key missing from that
        // row, or a missing row, gives a zero slice.
        JSONObject object = list.optJSONObject(0) != null ? list.optJSONObject(0) : new JSONObject();

        ArrayList<PieEntry> dataList = new ArrayList<>();
        ArrayList<Integer> colorList = new ArrayList<>();

        // Each key adds one slice in key order. Here a missing value defaults to 0, whereas the
        // bar and line branches would give NaN.
        for(int i = 0 ; i < keys.length() ; i++){
            JSONObject keyData = keys.optJSONObject(i);
            String key = keyData.optString("key");
            String legend = keyData.optString("legend","No Legend");
            double value = object.optDouble(key,0);
            // Colors are collected in the same order as the entries, so slice i gets the color of
            // key i.
            colorList.add(Color.parseColor(keyData.optString("color",DEFAULT_COLOR_LIST[i % DEFAULT_COLOR_LIST.length])));
            PieEntry entry = new PieEntry((float)value, legend);
            dataList.add(entry);
        }


        // The empty label leaves the data set without a name; the legend lists the slice labels
        // taken from each key's "legend".
        PieDataSet dataSet = new PieDataSet(dataList, "");
        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        dataSet.setColors(colorList);

        PieData pieData = new PieData(dataSet);
        // With percent values enabled, slices of 30 and 10 show as 75 % and 25 %.
        pieData.setValueFormatter(new PercentFormatter());
        pieData.setValueTextSize(11f);
        pieData.setValueTextColor(Color.WHITE);
        pie_chart.setData(pieData);

        // undo all highlights
        pie_chart.highlightValues(null);

        // Redraws the chart with the new data and with all highlights cleared.
        pie_chart.invalidate();
    }

    /**
     * Both selection callbacks are required by the listener registered on each chart, and neither
     * acts on a tap.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Migration only defers to the base component; no chart state is carried over from the
     * previous instance.
     */
    @Override
    public void migration(MarketComponent before){
        super.migration(before);
    }
}
