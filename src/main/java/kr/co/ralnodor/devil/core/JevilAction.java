/*
 * Runs one Jevil command against the given activity. The command name is the function name with
 * "Jevil." removed, so Jevil.go runs go. Parameters arrive as strings with their single quotes
 * stripped, so 'Home' becomes Home. Screen commands map a screen name to an id through
 * WildCardConstructor, throw when the name is unknown, and then start DevilActivity with a
 * screen_id extra. Unrecognised commands do nothing.
 */
package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DebugView;

import org.json.JSONObject;

public class JevilAction {
    /**
     * Every branch that reads params uses only the first element, so for those commands an empty
     * list throws IndexOutOfBoundsException.
     */
    public static void act(String function, List<String> params, Activity activity, WildCardMeta wildCardMeta) throws Exception {
        String command = function.replace("Jevil.", "");

        if (command.equals("out")) {
            // out opens the URL in whatever app handles ACTION_VIEW. Nothing here catches a
            // missing handler, so the exception reaches the caller.
            String url = params.get(0).replaceAll("'", "");

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            activity.startActivity(i);
        } else if (command.equals("back")) {
            activity.finish();
        } else if (command.equals("go")) {
            Intent intent = new Intent(activity, DevilActivity.class);

            String screenName = params.get(0).replaceAll("'", "");
            String screenId = WildCardConstructor.getInstance().getScreenIdByName(screenName);

            if (screenId == null) {
                throw new Exception("There is no screen name \"" + screenName + "\"");
            }

            intent.putExtra("screen_id", screenId);

            activity.startActivity(intent);

            JSONObject debugObject = new JSONObject();

            // Records the navigation in DebugView under the SCREEN type, with an empty JSON
            // payload.
            DebugView.log(DebugView.TYPE.SCREEN, screenName, debugObject);
        } else if (command.equals("replaceScreen")) {
            String screenName = params.get(0).replaceAll("'", "");

            Intent intent = new Intent(activity, DevilActivity.class);

            String screenId = WildCardConstructor.getInstance().getScreenIdByName(screenName);

            if (screenId == null) {
                throw new Exception("Screen name '" + screenName + "' is not exists");
            }

            // CLEAR_TOP removes the activities above an existing DevilActivity in the task, so the
            // new screen replaces them instead of stacking on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("screen_id", screenId);

            activity.startActivity(intent);
        } else if (command.equals("rootScreen")) {
            String screenName = params.get(0).replaceAll("'", "");

            Intent intent = new Intent(activity, DevilActivity.class);

            String screenId = WildCardConstructor.getInstance().getScreenIdByName(screenName);

            if (screenId == null) {
                throw new Exception("Screen name '" + screenName + "' is not exists");
            }

            // CLEAR_TASK together with NEW_TASK empties the whole task first, which leaves the
            // target screen as its only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            intent.putExtra("screen_id", screenId);

            activity.startActivity(intent);
        } else if (command.equals("home")) {
            // home only finishes the current activity, exactly like back.
            activity.finish();
        } else if (command.equals("alert")) {
            String message = params.get(0).replaceAll("'", "");

            // The OK handler is empty, so the dialog only informs the user, and OK is the only way
            // to close it.
            new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        } else if (command.equals("tab")) {
            String screenName = params.get(0).replaceAll("'", "");

            String screenId = WildCardConstructor.getInstance().getScreenIdByName(screenName);

            if (screenId == null) {
                throw new Exception("There is no screen name \"" + screenName + "\"");
            }

            // tab takes effect only when the host is a DevilActivity. Otherwise the name is still
            // checked, but nothing changes.
            if (activity instanceof DevilActivity) {
                ((DevilActivity) activity).tab(screenId);
            }
        }
    }
}
