package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardTextView;

import org.json.JSONObject;

/**
 * Countdown of a text layer with a "timer". Once a second it writes the remaining time into the
 * text view as "mm:ss", or "hh:mm:ss" when the start text had hours or an hour or more remains,
 * and it stops at zero. The layer's wrapper keeps it under the R.id.wcTimer tag for the script's
 * timer functions.
 */
public class WildCardTimer {

    WildCardTextView textView;
    boolean showHour = false;
    int startSeconds = 0;
    int remainSeconds = 0;
    boolean running = false;
    Handler handler = new Handler(Looper.getMainLooper());

    Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            remainSeconds--;
            show();
            if (remainSeconds > 0) {
                handler.postDelayed(this, 1000);
            } else {
                running = false;
            }
        }
    };

    public WildCardTimer(Context context, WildCardMeta meta, WildCardTextView textView, JSONObject layer, String name, WildCardFrameLayout layout) {
        this.textView = textView;
        layout.setTag(R.id.wcTimer, this);
    }

    /**
     * Starts from a time written as "ss", "mm:ss" or "hh:mm:ss". Characters other than digits in
     * each part are skipped, and a part without digits counts as 0.
     */
    public void startTimeFrom(String time) {
        String[] parts = time.split(":");
        int seconds = 0;
        for (String part : parts) {
            String digits = part.replaceAll("[^0-9]", "");
            seconds = seconds * 60 + (digits.isEmpty() ? 0 : Integer.parseInt(digits));
        }
        showHour = parts.length >= 3;
        startTimeFrom(seconds);
    }

    public void startTimeFrom(int seconds) {
        startSeconds = Math.max(0, seconds);
        reset();
    }

    /**
     * Counts down again from the time last started from.
     */
    public void reset() {
        handler.removeCallbacks(tick);
        remainSeconds = startSeconds;
        running = false;
        show();
        resume();
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void resume() {
        if (running || remainSeconds <= 0) {
            return;
        }
        running = true;
        handler.postDelayed(tick, 1000);
    }

    void show() {
        int h = remainSeconds / 3600;
        int m = remainSeconds % 3600 / 60;
        int s = remainSeconds % 60;
        if (showHour || h > 0) {
            textView.setText(String.format(Locale.US, "%02d:%02d:%02d", h, m, s));
        } else {
            textView.setText(String.format(Locale.US, "%02d:%02d", m, s));
        }
    }
}
