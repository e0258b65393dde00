/*
 * Exposes a media session to media browser clients and keeps a foreground media notification whose
 * buttons send commands back to this same service. onCreate publishes the static instance and
 * passes along the DevilSound session token if a session exists. onStartCommand sends each intent
 * to handleIntent. A start intent with a url builds the notification. Play and pause change
 * DevilSound state and then rebuild the notification. Previous, next and stop only call
 * DevilSound. The notification buttons are service PendingIntents carrying the ACTION_ strings, so
 * each tap comes back through onStartCommand.
 */
package kr.co.ralnodor.devil.sound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilSdk;

public class DevilSoundService extends MediaBrowserServiceCompat {

    /**
     * onGetRoot returns this id to every client, and onLoadChildren answers it with an empty list.
     */
    private static final String MY_MEDIA_ROOT_ID = "media_root_id";
    /**
     * onGetRoot never returns this id. onLoadChildren still checks for it and replies with null
     * instead of a list.
     */
    private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";
    public static final String LOG_TAG = "DEVIL_SOUND";

    /**
     * generateAction sets these strings as intent actions, and handleIntent matches them without
     * regard to case. REWIND and FAST_FORWARD reach a branch that does nothing.
     */
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final String ACTION_STOP = "action_stop";

    /**
     * Set in onCreate and cleared in onDestroy, so it is null while the service is not running.
     */
    public static DevilSoundService instance;
    /**
     * Replaced on every createNotification call on API 26 and up.
     */
    NotificationCompat.Builder notifictaionBuilder;

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // No caller check is made here, and every client gets the same root with no extras.
        return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // TextUtils.equals also accepts a null parentId without throwing.
        if (TextUtils.equals(MY_EMPTY_MEDIA_ROOT_ID, parentId)) {
            result.sendResult(null);
            return;
        }

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        if (MY_MEDIA_ROOT_ID.equals(parentId)) {
            // no browsable items are provided
        }
        // Every other parent id, including MY_MEDIA_ROOT_ID, gets an empty list.
        result.sendResult(mediaItems);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // If DevilSound has no session yet, no token is set here. createNotification reads the
        // session again when it builds the MediaStyle.
        if (DevilSound.getInstance().getMediaSession() != null) {
            setSessionToken(DevilSound.getInstance().getMediaSession().getSessionToken());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();

        // Commands are applied before super decides the restart behaviour that this method
        // returns.
        handleIntent(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the task away stops the service, and onDestroy then clears instance.
        stopSelf();
    }

    /**
     * Holds the url from the last plain start intent, so play and pause can rebuild the
     * notification with the same url. It stays null until then, and createNotification turns null
     * into "none".
     */
    String notification_url = null;

    /**
     * Builds the notification and posts it in the foreground only on API 26 and up; on older
     * versions it does nothing. Any exception, such as a missing media session, is printed and
     * swallowed.
     */
    public void createNotification(Context context, String url) {
        try {
            if (url == null) {
                url = "none";
            }
            String CHANNEL_ID = "devil_sound";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_NAME = "Devil Sound Notification";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Sound Play Status");
                // No sound and low importance, so repeated rebuilds for play and pause do not
                // alert the user.
                channel.setSound(null, null);
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            // Tapping the notification body or its cancel button broadcasts this intent, with the
            // url, to DevilSoundReceiver.
            Intent intent = new Intent(context, DevilSoundReceiver.class);
            intent.setAction("kr.co.ralnodor.devil.action.DevilSound");
            intent.putExtra("url", url);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so it always carries the latest url.
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifictaionBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
                // The compact view shows actions 0, 1 and 2, which are previous, play or pause,
                // and next. Stop appears only in the expanded view.
                notifictaionBuilder.setSmallIcon(DevilSdk.getNotificationIconResource())
                        .setColorized(true)
                        .setColor(0xFFFF0000)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                .setMediaSession(DevilSound.getInstance().getMediaSession().getSessionToken())
                                .setShowActionsInCompactView(0, 1, 2)
                                .setCancelButtonIntent(clickPendingIntent)
                        )
                        .setContentIntent(clickPendingIntent)
                        .setOnlyAlertOnce(true)
                        .setOngoing(false)
                        .setSound(null)
                        .setProgress(1000, 30, true);

                notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_prev, "Reward", ACTION_PREVIOUS));
                // The middle button reflects the playback state at build time. This is why the
                // play and pause handlers rebuild the notification after they change the state.
                if (DevilSound.getInstance().isPlaying()) {
                    notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_pause, "Pause", ACTION_PAUSE));
                } else {
                    notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_play, "Play", ACTION_PLAY));
                }
                notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_next, "Forward", ACTION_NEXT));
                notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_close, "stop", ACTION_STOP));

                Notification notification = notifictaionBuilder.build();

                // Id 1 is used on every call, so each rebuild replaces the same notification.
                startForeground(1, notification);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), DevilSoundService.class);
        intent.setAction(intentAction);
        // All four buttons share request code 1, but their actions differ, so the system keeps
        // them as separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // The "command" extra lets callers drive playback with plain words instead of the ACTION_
        // strings.
        String command = intent.getStringExtra("command");
        if (action == null) {
            action = "";
        }
        // An intent with neither an action nor a command means: show the notification for this
        // url. For example, an intent whose only extra is url="a.mp3" stores that url and builds
        // the notification.
        if (action.equals("") && command == null) {
            notification_url = intent.getStringExtra("url");
            createNotification(getApplicationContext(), notification_url);
        } else if (action.equalsIgnoreCase(ACTION_PLAY) || "play".equals(command) || "resume".equals(command)) {
            DevilSound.getInstance().resume();
            DevilSound.getInstance().controlCallbackResume();
            createNotification(getApplicationContext(), notification_url);
        } else if (action.equalsIgnoreCase(ACTION_PAUSE) || "pause".equals(command)) {
            DevilSound.getInstance().pause();
            DevilSound.getInstance().controlCallbackPause();
            createNotification(getApplicationContext(), notification_url);
        } else if (action.equalsIgnoreCase(ACTION_FAST_FORWARD) || action.equalsIgnoreCase(ACTION_REWIND)) {
            // seeking is not handled
        } else if (action.equalsIgnoreCase(ACTION_PREVIOUS) || "prev".equals(command)) {
            // Previous, next and stop only call DevilSound and do not rebuild the notification.
            DevilSound.getInstance().controlCallbackPrev();
        } else if (action.equalsIgnoreCase(ACTION_NEXT) || "next".equals(command)) {
            DevilSound.getInstance().controlCallbackNext();
        } else if (action.equalsIgnoreCase(ACTION_STOP) || "stop".equals(command)) {
            DevilSound.getInstance().release();
            DevilSound.getInstance().controlCallbackStop();
        }

    }
}
