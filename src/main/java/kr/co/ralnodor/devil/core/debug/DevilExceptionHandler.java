/*
 * Reports exceptions to the console server's abnormal-report endpoint and shows them in a
 * non-cancelable OK alert. The handle overloads differ in which activity hosts the alert and in
 * whether a report is sent; the message-only form never reports. Reports pass through
 * sendExceptionLog, which skips one specific package and formats the exception, into
 * reportAbnormal. reportAbnormal adds device and screen details and drops any report that arrives
 * within three seconds of the last one. Each path reads the activity from the current script
 * instance.
 */
package kr.co.ralnodor.devil.core.debug;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeObject;

public class DevilExceptionHandler {
    /**
     * Time in milliseconds of the last sent report; -1 lets the first one through.
     */
    static long lastReportTime = -1;

    /**
     * The report is sent before the alert, even when the given activity is null or finishing, as
     * long as the current script instance has an activity. The alert is shown only for a live
     * activity.
     */
    public static void handle(Activity activity, NativeObject javaScriptModule, Exception e) {
        if (JevilInstance.getCurrentInstance().getActivity() != null)
            sendExceptionLog(JevilInstance.getCurrentInstance().getActivity().getApplicationContext(), e);

        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);

            builder.setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Shows the message on the current script instance's activity if it exists and is not
     * finishing; nothing is reported.
     */
    public static void handle(String message) {
        if (JevilInstance.getCurrentInstance().getActivity() != null && !JevilInstance.getCurrentInstance().getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(JevilInstance.getCurrentInstance().getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);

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
    }

    /**
     * Unlike the activity form, this sends the report only when the current activity is present
     * and not finishing, and it always prints the stack trace first.
     */
    public static void handle(Exception e) {
        e.printStackTrace();

        if (JevilInstance.getCurrentInstance().getActivity() != null && !JevilInstance.getCurrentInstance().getActivity().isFinishing()) {
            sendExceptionLog(JevilInstance.getCurrentInstance().getActivity().getApplicationContext(), e);

            AlertDialog.Builder builder = new AlertDialog.Builder(JevilInstance.getCurrentInstance().getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);


            builder.setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Allows one report per 3000 ms window. A call 1000 ms after the last report is dropped
     * silently, while one 3001 ms after it is sent. The timestamp is set before posting, so the
     * window starts when sending begins. The current activity must be a DevilActivity, because the
     * cast supplies the screen name. json is filled in place.
     */
    public static void reportAbnormal(Context applicationContext, JSONObject json) throws Exception {
        long now = System.currentTimeMillis();
        if (now - lastReportTime > 3000) {
            String packageName = applicationContext.getPackageName();
            String projectId = Jevil.get("PROJECT_ID");

            DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
            json.put("screen", activity.getScreenName());
            json.put("project_id", projectId);
            json.put("package", packageName);
            json.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            json.put("os", "android");
            json.put("model", Build.MODEL);

            lastReportTime = System.currentTimeMillis();
            // No headers are sent, and the response is ignored.
            WildCardConstructor.networkImageLoader.onHttpPost(WildCardConstructor.consoleHost+"/api/report/abnormal", new HashMap(), json, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject json) {

                }
            });
        }
    }

    /**
     * Rhino script errors (EvaluatorException, EcmaError) are reported by message alone, while
     * other exceptions send the full printed stack trace. Any exception thrown while reporting is
     * printed and swallowed, so callers never see it.
     */
    public static void sendExceptionLog(Context applicationContext, Exception e) {
        try {
            // Nothing is sent when the app's package is this one specific name.
            if (applicationContext.getPackageName().equals("kr.co.ralnodor.cloudjsonviewer") == false) {
                String exception;
                if (e instanceof EvaluatorException || e instanceof EcmaError) {
                    exception = e.getMessage();
                } else {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    exception = sw.toString();
                }
                reportAbnormal(applicationContext, new JSONObject()
                        .put("exception", exception));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
