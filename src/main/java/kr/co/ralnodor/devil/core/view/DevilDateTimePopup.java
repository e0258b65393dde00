/*
 * Shows the platform date or time picker on the current script instance's activity. The initial
 * value comes from a `selectedKey` string, or from the current time when none fits. The picked
 * value goes to the caller's listener.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;

import java.util.Calendar;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

public class DevilDateTimePopup {
    public static void popupDate(JSONObject json, DatePickerDialog.OnDateSetListener listener) {
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);

        String selectedKey = json.optString("selectedKey", null);
        // An 8-character key is read as 4-digit year, 2-digit month and 2-digit day. One is
        // subtracted from the month because the dialog expects zero-based months. Non-digit
        // characters throw NumberFormatException.
        if (selectedKey != null && selectedKey.length() == 8) {
            y = Integer.parseInt(selectedKey.substring(0, 4));
            m = Integer.parseInt(selectedKey.substring(4, 6)) - 1;
            d = Integer.parseInt(selectedKey.substring(6, 8));
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(JevilInstance.getCurrentInstance().getActivity(), listener, y, m, d);
        //미래로 제한
        if (json.optBoolean("future")) {
            // The earliest selectable date is now plus 86,400,000 ms, one day ahead.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() + 1000*60*60*24);
        }
        if (json.has("title")) {
            datePickerDialog.setTitle(json.optString("title"));
        }

        datePickerDialog.show();
    }

    public static void popupTime(JSONObject json, TimePickerDialog.OnTimeSetListener listener) {
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);

        String selectedKey = json.optString("selectedKey", null);
        // A 4-character key is read as 2-digit hour and 2-digit minute.
        if (selectedKey != null && selectedKey.length() == 4) {
            h = Integer.parseInt(selectedKey.substring(0, 2));
            m = Integer.parseInt(selectedKey.substring(2, 4));
        }

        // false selects the 12-hour clock display.
        TimePickerDialog timePickerDialog = new TimePickerDialog(JevilInstance.getCurrentInstance().getActivity(), listener, h, m, false);
        if (json.has("title")) {
            timePickerDialog.setTitle(json.optString("title"));
        }

        timePickerDialog.show();
    }
}
