/*
 * Keeps a table from whitespace-stripped source text to per-language strings, filled by init from
 * the lang.json asset and then merged with a server table by parseLanguage. trans looks text up
 * for currentLang and falls back to the input. When collection is on, misses are queued in
 * sentWait by sendLanguageKey, and flush posts that queue and moves acknowledged keys into sent.
 * init must run before parseLanguage and setCurrentLang because both read the stored context. All
 * state is static and shared across the process.
 */
package kr.co.ralnodor.lang;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONArray;
import org.json.JSONObject;

public class Lang {
    private static String currentLang;
    /**
     * Keys have spaces, tabs and line breaks removed, and each value maps a language code to
     * translated text.
     */
    private static Map<String, JSONObject> langMap = new HashMap<>();
    private static final String LANG_KEY = "LANG_KEY_LANG_KEY";
    private static Context context;
    /**
     * trans returns its input unchanged until parseLanguage sees at least one key.
     */
    static boolean multiLanguage = false;
    static boolean collectLanguage = false;

    /**
     * sent holds keys the server accepted, and sentWait holds pending misses with their screen,
     * project and node, keyed by the original text.
     */
    private static Set<String> sent = new HashSet<>();
    private static Map<String, Map<String, Object>> sentWait = new HashMap<>();

    /**
     * Restores the device locale and empties the table but keeps context, sent and sentWait.
     */
    public static void release(){
        currentLang = Locale.getDefault().getLanguage();
        langMap = new HashMap<>();

        multiLanguage = false;
        collectLanguage = false;
    }

    public static void init(Context c) {
        // Any exception, such as a missing asset, is swallowed, and currentLang may already be set
        // to the device language by then.
        try {
            context = c;
            currentLang = Locale.getDefault().getLanguage();

            InputStream is = c.getAssets().open("lang.json");

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            StringBuilder stringBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            is.close();
            JSONObject o = new JSONObject(stringBuilder.toString());

            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();

                JSONObject translation = o.optJSONObject(key);
                Log.i("DEVIL_LANG", key);

                // Uses the same normalization as trans, so "Hello World" and "Hello\nWorld" both
                // land on "HelloWorld".
                key = key.replaceAll("[ \t\n\r]", "");

                langMap.put(key, translation);
            }
        } catch (Exception e) {
        }
    }

    public static void parseLanguage(JSONObject o, boolean forceCollect) {
        // A language saved earlier through setCurrentLang for this project overrides the device
        // locale.
        String lang = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString(LANG_KEY + "_" + WildCardConstructor.defaultProjectId, null);
        if (lang != null) {
            currentLang = lang;
        }


        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject translation = o.optJSONObject(key);

            key = key.replaceAll("[ \t\n\r]", "");

            // Entries whose translation object is empty are skipped, so that text still counts as
            // a miss in trans.
            if(translation.keys().hasNext()){
                langMap.put(key, translation);
            }

            multiLanguage = true;
        }

        // Turning collection on resets both queues, so keys sent before may be reported again.
        if(context.getPackageName().equals("kr.co.ralnodor.cloudjsonviewer") || forceCollect){
            collectLanguage = true;

            sent.clear();
            sentWait.clear();
        }

        // System LanguageKey
        JSONObject translation = o.optJSONObject("뒤로가기 버튼을 한번 더 누르시면 종료됩니다");

        if(translation==null)
            translation = new JSONObject();

        // An English default is added only when the server table lacks one, so any server-provided
        // wording is kept.
        if(!translation.has("en")){
            try {
                translation.put("en", "Press the back button again to exit");
            } catch (Exception e) {
            }
        }
        langMap.put("뒤로가기 버튼을 한번 더 누르시면 종료됩니다".replaceAll("[ \t\n\r]", ""), translation);
    }

    public static void setCurrentLang(String lang) {
        currentLang = lang;

        // commit writes synchronously, and the key is scoped by project id so that parseLanguage
        // reads the same entry back.
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString(LANG_KEY + "_" + WildCardConstructor.defaultProjectId, lang).commit();
    }

    public static String getCurrentLang() {
        return currentLang;
    }

    public static String trans(String s) {
        return trans(s, null);
    }

    public static String trans(String s, String node) {
        if (!multiLanguage) return s;

        String key = s.replaceAll("[ \t\n\r]", "");

        JSONObject translation = langMap.get(key);

        // Misses are reported with the original, unstripped text.
        if(translation == null){
            sendLanguageKey(s, node);
        }

        if (translation == null) return s;

        String translated = translation.optString(currentLang, null);

        // Example: with currentLang "ko" and an entry {"en":"Hi","ko":""} for "HelloWorld",
        // trans("Hello World") finds the entry, but the empty string makes it return "Hello
        // World".
        if (translated == null || translated.equals("")) return s;
        else return translated;
    }

    public static void sendLanguageKey(String key, String node) {
        if(!collectLanguage) return;
        // Only acknowledged keys are skipped, and a repeated miss before flush overwrites its
        // queued entry with the latest node.
        if(sent.contains(key)) return;


        JevilInstance jevilInstance = JevilInstance.getCurrentInstance();
        // The current instance's activity is cast to DevilActivity, and the screen id must parse
        // as an int or NumberFormatException reaches the caller of trans.
        String screenId = ((DevilActivity) jevilInstance.getActivity()).getScreenId();

        Map<String, Object> map = new HashMap<>();

        map.put("screen_id", Integer.parseInt(screenId));
        map.put("project_id", Long.parseLong(WildCardConstructor.getDefaultProjectId()));
        map.put("node", node);

        sentWait.put(key, map);
    }

    public static void flush() {
        if(!collectLanguage) return;
        try {
            if (sentWait.size() == 0) return;

            JSONObject payload = new JSONObject();
            JSONArray list = new JSONArray();
            // The array is attached before it is filled, and JSONObject keeps the same reference,
            // so the entries added below are part of the payload.
            payload.put("list", list);

            sentWait.forEach((key, m) -> {
                try {
                    JSONObject l = new JSONObject();
                    l.put("key", key);
                    l.put("project_id", m.get("project_id"));
                    l.put("screen_id", m.get("screen_id"));

                    if (m.get("node") != null) {
                        l.put("node", m.get("node"));
                    }

                    list.put(l);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            Map<String, String> header = new HashMap<>();
            SharedPreferences prefs = JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
            String accessToken = prefs.getString("x-access-token_1605234988599", null);

            // A missing stored token puts null into the header map.
            header.put("x-access-token", accessToken);

            // The post is asynchronous, and the callback works from list, the snapshot that was
            // posted, rather than from sentWait.
            WildCardConstructor.networkImageLoader.onHttpPost(WildCardConstructor.consoleHost+"/api/language/candidate", header, payload, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject data) {
                    if (data == null) {
                        return;
                    }

                    // A null response or a false "r" flag leaves every queued key in sentWait for
                    // the next flush.
                    if (!data.optBoolean("r")) {
                        return;
                    }

                    // Only the keys that were posted are moved; keys queued since stay queued.
                    for (int i = 0; i < list.length(); i++) {
                        String key = list.optJSONObject(i).optString("key");
                        sent.add(key);
                        sentWait.remove(key);
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
