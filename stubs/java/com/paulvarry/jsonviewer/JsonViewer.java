// Stand-in for the JSON viewer's JsonViewer (library not served here): lists a JSON object key by key, nested objects and arrays folding open and shut.
package com.paulvarry.jsonviewer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JsonViewer extends LinearLayout {
    /** Every nested object or array: {its header, its children, its closing bracket}. */
    private final List<View[]> folds = new ArrayList<>();

    public JsonViewer(Context context) {
        this(context, null);
    }

    public JsonViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setJson(JSONObject json) {
        removeAllViews();
        folds.clear();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            addNode(this, key, json.opt(key));
        }
    }

    /** Folds every nested object and array, leaving the top keys in sight. */
    public void collapseJson() {
        for (View[] fold : folds) setOpen(fold, false);
    }

    public void expandJson() {
        for (View[] fold : folds) setOpen(fold, true);
    }

    private void addNode(LinearLayout parent, String key, Object value) {
        if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
            String text = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
            parent.addView(line(key + ": " + text));
            return;
        }
        boolean object = value instanceof JSONObject;
        TextView header = line(key + ": " + (object ? "{" : "["));
        LinearLayout children = new LinearLayout(getContext());
        children.setOrientation(VERTICAL);
        children.setPadding(Math.round(16 * getResources().getDisplayMetrics().density), 0, 0, 0);
        if (object) {
            JSONObject json = (JSONObject) value;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                addNode(children, k, json.opt(k));
            }
        } else {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) addNode(children, String.valueOf(i), array.opt(i));
        }
        TextView closing = line(object ? "}" : "]");
        View[] fold = {header, children, closing};
        header.setTag(key + ": " + (object ? "{" : "["));
        header.setOnClickListener(v -> setOpen(fold, children.getVisibility() != VISIBLE));
        folds.add(fold);
        parent.addView(header);
        parent.addView(children);
        parent.addView(closing);
    }

    private void setOpen(View[] fold, boolean open) {
        String opening = (String) fold[0].getTag();
        String close = ((TextView) fold[2]).getText().toString();
        ((TextView) fold[0]).setText(open ? opening : opening + " \u2026 " + close);
        fold[1].setVisibility(open ? VISIBLE : GONE);
        fold[2].setVisibility(open ? VISIBLE : GONE);
    }

    private TextView line(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTypeface(Typeface.MONOSPACE);
        return view;
    }
}
