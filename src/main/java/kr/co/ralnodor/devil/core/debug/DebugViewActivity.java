/*
 * Shows a searchable list of JSON log entries: either this device's in-memory log from DebugView,
 * or another device's log fetched from the console server. Two lists are kept. ologList holds the
 * full set from the last load, and logList holds the filtered subset that the ListView adapter
 * reads. Every load refills both lists and clears the search box, and search rebuilds logList from
 * ologList. Buttons for up to five other devices come from the project's device_log_udid_list, and
 * select highlights whichever source is shown. The link, accept and totext buttons copy a login
 * link, store an access token, or copy the local log to the clipboard.
 */
package kr.co.ralnodor.devil.core.debug;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.paulvarry.jsonviewer.JsonViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.view.DevilInputDialog;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugViewActivity extends AppCompatActivity {
    /**
     * Full set of entries from the most recent load; search filters from this list and never
     * changes it.
     */
    public List<JSONObject> ologList = new ArrayList<>();
    /**
     * Entries currently displayed. The adapter's count and rows read this list directly, so every
     * change to it is followed by notifyDataSetChanged.
     */
    public List<JSONObject> logList = new ArrayList<>();
    /**
     * Loading dialog shown while a remote log request runs; it is null when no dialog is held.
     */
    DevilLoadingDialog dialog;

    public DebugViewActivity() {
    }

    /**
     * Copies DebugView's static log into both lists, scrolls to the newest entry, which is last,
     * and highlights the my-device button.
     */
    void loadMyLog() {
        this.logList.clear();
        this.ologList.clear();
        ((EditText) this.findViewById(R.id.et)).setText("");
        for (int i = 0; i < DebugView.logList.size(); i++) {
            logList.add(DebugView.logList.get(i));
            ologList.add(DebugView.logList.get(i));
        }

        ListView view = (ListView) this.findViewById(R.id.list);
        ((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
        view.setSelection(logList.size() - 1);
        select(R.id.yourdevice);
    }

    /**
     * Buttons for up to five other devices, in the order their entries appear in
     * device_log_udid_list.
     */
    final int[] res_ids = {R.id.people1, R.id.people2, R.id.people3, R.id.people4, R.id.people5};

    /**
     * Gives the button whose view id equals id the darker gray and gives the my-device button and
     * every device button the lighter gray. An id matching none of them leaves all of them light.
     */
    void select(int id) {
        {
            View v = findViewById(R.id.yourdevice);
            if (R.id.yourdevice == id) {
                v.setBackgroundColor(Color.parseColor("#aaaaaa"));
            } else {
                v.setBackgroundColor(Color.parseColor("#dedede"));
            }
        }

        for (int i = 0; i < res_ids.length; i++) {
            View v = findViewById(res_ids[i]);
            if (res_ids[i] == id) {
                v.setBackgroundColor(Color.parseColor("#aaaaaa"));
            } else {
                v.setBackgroundColor(Color.parseColor("#dedede"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.devil_debug_activity);


        findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                link();
            }
        });

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });

        findViewById(R.id.totext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                totext();
            }
        });

        {

            Button yourdevice = (Button) findViewById(R.id.yourdevice);
            // Labels the button with the first four characters of this device's ANDROID_ID.
            yourdevice.setText("MY DEVICE : " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).substring(0, 4));
            yourdevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMyLog();
                }
            });
        }

        {
            JSONArray array = WildCardConstructor.getInstance().getProject().optJSONArray("device_log_udid_list");
            // Stops at whichever is shorter, the project's list or the five buttons, so extra
            // devices get no button and a missing list sets up none.
            for (int i = 0; array != null && i < array.length() && i < res_ids.length; i++) {
                JSONObject json = array.optJSONObject(i);

                String udid = json.optString("udid");
                String os = json.optString("os");
                String name = json.optString("name");

                // The placeholders keep the substring calls in the label in range, since os needs
                // three characters and udid needs four.
                if (os.length() < 3) {
                    os = "???";
                }
                if (udid.length() < 4) {
                    udid = "????";
                }

                Button btt = (Button) findViewById(res_ids[i]);
                btt.setVisibility(View.VISIBLE);
                // The full udid travels in the tag so the click handler can request that device's
                // log; only the label is shortened. An udid shorter than four characters has
                // already been replaced by the placeholder, which is then what gets requested.
                btt.setTag(udid);
                btt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String udid = (String) v.getTag();
                        loadLog(udid);

                        select(v.getId());
                    }
                });
                // For example, name "tab", os "android" and udid "abcd1234" give the label
                // "tab(and,abcd)".
                btt.setText(String.format("%s(%s,%s)", name, os.substring(0, 3), udid.substring(0, 4)));
            }
        }

        {
            ((ListView) findViewById(R.id.list)).setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return logList.size();
                }

                @Override
                public Object getItem(int position) {
                    // Returns the position, not the log entry.
                    return position;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View view, ViewGroup parent) {

                    JSONObject json = logList.get(position);
                    // Recycled rows are reused as they are, so every field below is set again on
                    // each bind.
                    if (view == null) {
                        // Rows are inflated without a parent, so the item layout's root layout
                        // params are not applied.
                        view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.devil_debug_activity_item, null);
                    }

                    TextView type = view.findViewById(R.id.type);
                    type.setText(json.optString("type") + "\n" + json.optString("reg_date"));

                    TextView title = view.findViewById(R.id.title);
                    title.setTextIsSelectable(true);
                    title.setText(json.optString("title"));

                    JsonViewer viewer = view.findViewById(R.id.jsonViewer);

                    // When "log" is missing or is not an object, the viewer shows an empty object.
                    viewer.setJson(json.optJSONObject("log") != null ? json.optJSONObject("log") : new JSONObject());
                    // Each bind starts the tree collapsed.
                    viewer.collapseJson();

                    // Only a log that is present and has no keys hides the viewer and its toggle;
                    // a missing or non-object log still shows an empty viewer with the toggle.
                    if (json.optJSONObject("log") != null && json.optJSONObject("log").keys().hasNext() == false) {
                        view.findViewById(R.id.openClose).setVisibility(View.GONE);
                        viewer.setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.openClose).setVisibility(View.VISIBLE);
                        viewer.setVisibility(View.VISIBLE);
                    }

                    // The viewer's tag tracks the open state. "O" means expanded, and anything
                    // else, including the initial null, means collapsed, so the first tap expands.
                    view.findViewById(R.id.openClose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ("O".equals(viewer.getTag())) {
                                viewer.setTag("X");
                                viewer.collapseJson();
                            } else {
                                viewer.setTag("O");
                                viewer.expandJson();
                            }
                        }
                    });

                    return view;
                }
            });
        }

        // Starts on this device's own log, loaded before the search watcher is attached below.
        loadMyLog();

        // When DebugView.checkLogTarget returns true, DebugView.sendLog(true) is called as the
        // screen opens.
        if (DebugView.checkLogTarget()) {
            DebugView.sendLog(true);
        }

        EditText et = (EditText) findViewById(R.id.et);

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the filter over the full list.
                search();
            }
        });
    }

    /**
     * Keeps, in their original order, the entries whose lowercased title or type contains any part
     * of the query. The break adds each entry at most once.
     */
    public void search() {
        String text = ((EditText) findViewById(R.id.et)).getText().toString().trim().toLowerCase();

        // For example, "net or error" becomes "net" and "error", and an entry of type "Error"
        // matches the second part. An empty query splits into one empty string, which every entry
        // contains, so all entries show.
        String[] queries = text.split(" or ");

        logList.clear();
        for (JSONObject json : this.ologList) {
            String title = json.optString("title").toLowerCase();
            String type = json.optString("type").toLowerCase();

            for (String str : queries) {
                if (title.contains(str) || type.contains(str)) {
                    logList.add(json);
                    break;
                }
            }
        }

        ListView view = (ListView) findViewById(R.id.list);
        ((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
        // Scrolls to the last match only when there is at least one.
        if (logList.size() > 0) {
            view.setSelection(logList.size() - 1);
        }
    }

    /**
     * Fetches another device's log by udid from the console server, showing the loading dialog
     * until the response arrives. The returned list then replaces both lists, and the search box
     * is reset. A null response or one without "list" becomes an alert with a fixed message.
     * Errors while building the request are only printed.
     */
    public void loadLog(String udid) {
        try {
            showIndicator();

            Map<String, String> header = new HashMap<>();
            // The token comes from the "pref" preferences of the current script instance's
            // activity; if it is absent, the header value is null.
            header.put("x-access-token", JevilInstance.getCurrentInstance().getActivity().getApplicationContext()
                    .getSharedPreferences("pref", Context.MODE_PRIVATE).getString("x-access-token_1605234988599", null));

            JSONObject param = new JSONObject();
            param.put("udid", udid);
            param.put("project_id", WildCardConstructor.defaultProjectId);


            WildCardConstructor.networkImageLoader.onHttpPost(WildCardConstructor.consoleHost+"/api/device/log/list", header, param, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject json) {
                    System.currentTimeMillis();
                    // The dialog is hidden before parsing so it closes on both success and
                    // failure.
                    hideIndicator();
                    try {
                        if (json == null || json.has("list") == false) {
                            throw new Exception("인터넷 연결을 확인해주세요");
                        }

                        DebugViewActivity.this.logList.clear();
                        DebugViewActivity.this.ologList.clear();
                        ((EditText) DebugViewActivity.this.findViewById(R.id.et)).setText("");

                        JSONArray array = json.optJSONArray("list");
                        // Entries keep the server's order, and the view then scrolls to the last
                        // one.
                        for (int i = 0; i < array.length(); i++) {
                            DebugViewActivity.this.logList.add(array.optJSONObject(i));
                            DebugViewActivity.this.ologList.add(array.optJSONObject(i));
                        }

                        ListView view = (ListView) DebugViewActivity.this.findViewById(R.id.list);
                        ((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
                        if (logList.size() > 0) {
                            view.setSelection(logList.size() - 1);
                        }
                    } catch (Exception e) {
                        DebugViewActivity.this.showAlert(e.getMessage());

                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a modal message with a single OK button that only closes it; setCancelable(false)
     * stops back or outside taps from closing it.
     */
    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DebugViewActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Asks for a token and stores it under x-access-token through Jevil.save; link reads the same
     * key.
     */
    public void accept() {
        DevilInputDialog dialog = new DevilInputDialog(DebugViewActivity.this, new DevilInputDialog.CompleteListener() {
            @Override
            public void onComplete(String str) {
                Jevil.save("x-access-token", str);
            }
        });
        dialog.show();
    }

    public void link() {
        String link = String.format("devil-app-builder://project/login/%s/%s", WildCardConstructor.defaultProjectId, Jevil.get("x-access-token"));

        Toast.makeText(this, "Link is Copied at Clipboard", Toast.LENGTH_LONG).show();

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Project link", link);
        clipboard.setPrimaryClip(clip);
    }

    public void totext() {
        // Copies DebugView's complete local log as the text of its list, not the filtered list on
        // screen or a fetched remote log.
        String log = DebugView.logList.toString();

        Toast.makeText(this, "Log to Clipboard", Toast.LENGTH_LONG).show();

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Log", log);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * With a registered callback, a dialog from it replaces the field and is shown on every call.
     * Otherwise, a default dialog is created only when none is held and the activity is not
     * finishing, and its dismiss listener clears the field.
     */
    public void showIndicator() {
        try {
            if (DevilSdk.getDevilLoadingDialogCallback() != null) {
                dialog = DevilSdk.getDevilLoadingDialogCallback().getLoading(this);

                if (dialog != null) {
                    dialog.show();
                }
            } else {
                if (dialog == null && !isFinishing()) {
                    dialog = new DevilLoadingDialog(this);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DebugViewActivity.this.dialog = null;
                        }
                    });
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dismiss listener is removed before dismissing, and the field is then set to null here
     * directly.
     */
    public void hideIndicator() {
        try {
            if (dialog != null) {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
