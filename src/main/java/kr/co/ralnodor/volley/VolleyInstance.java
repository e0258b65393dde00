/*
 * Static holder of one Volley request queue, created by init and read through getInstance.
 */
package kr.co.ralnodor.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley request queue, made once at application start.
 */
public class VolleyInstance {
    private static VolleyInstance instance;

    private final RequestQueue requestQueue;

    private VolleyInstance(Context context) {
        // The application context keeps the queue from holding on to an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static void init(Context context) {
        // A second call replaces the holder, and getInstance returns null before the first call.
        instance = new VolleyInstance(context);
    }

    public static VolleyInstance getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
