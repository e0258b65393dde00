/*
 * Forwards screen views and click events to DevilSdk's analytics listener. Each call does nothing
 * when no listener is set.
 */
package kr.co.ralnodor.devil;

import kr.co.ralnodor.devil.core.DevilSdk;

import org.json.JSONObject;

public class WildCardEventTracker {
    public static final String EVENT_TYPE_CLICK = "click";

    private static WildCardEventTracker instance;

    /**
     * The single instance is created on the first call and then returned every time.
     */
    public static WildCardEventTracker getInstance() {
        if(instance == null) {
            instance = new WildCardEventTracker();
        }
        return instance;
    }

    public void onScreen(String project, String user_id, String screenName) {
        if(DevilSdk.devilSdkGAListener != null) {
            DevilSdk.devilSdkGAListener.onScreen(project, user_id, screenName);
        }
    }

    public void onClickEvent(String event_name,JSONObject event_params) {
        if(DevilSdk.devilSdkGAListener != null) {
            // Click events always carry the default project id and the event type "click", with
            // the caller's name and parameters.
            String projectKey = WildCardConstructor.getDefaultProjectId();
            DevilSdk.devilSdkGAListener.onEvent(projectKey, EVENT_TYPE_CLICK, event_name, event_params);
        }
    }
}
