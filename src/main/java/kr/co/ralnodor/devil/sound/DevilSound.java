/*
 * Plays one sound at a time through a MediaPlayer held by the shared instance from getInstance,
 * and mirrors it to a MediaSessionCompat so lock-screen and headset controls can pause, resume,
 * seek and skip. sound() first releases any earlier playback, then prepares the new source on a
 * worker thread; once prepared it starts, applies any reserved speed and publishes the session
 * state. The main thread then asks for audio focus, registers the session, optionally starts
 * DevilSoundService for a notification and begins the one-second tick loop. Focus changes, media
 * keys and session callbacks update the shared currentInfo JSON and the session state, notify the
 * control callback and, when the notification is on, send command intents to the service.
 */
package kr.co.ralnodor.devil.sound;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

public class DevilSound implements AudioManager.OnAudioFocusChangeListener {
    public static final String TAG = "DevilSound";
    /**
     * Replaced with a new player on every sound() call; the other methods check it for null before
     * using it.
     */
    MediaPlayer mediaPlayer;
    Context context;
    private MediaSessionCompat mediaSession;
    MediaMetadataCompat.Builder builder;
    private MediaBrowserService service;

    /**
     * Set only when a transient focus loss paused audio that was playing, so that a later
     * AUDIOFOCUS_GAIN in onAudioFocusChange resumes it.
     */
    boolean loss_playing = false;

    /**
     * When true the player gets media audio attributes and the media session is registered; when
     * false, stopIfNotMusic pauses it. sound() sets it from the "music" key and falls back to
     * true.
     */
    boolean music = true;

    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    DevilSoundCallback callback;
    DevilSoundTickCallback tickCallback;
    DevilSoundControlCallback controlCallback;

    /**
     * The player whose completion was last reported; completeCallbackIf compares against it so a
     * second completion from the same player is dropped.
     */
    MediaPlayer recentMediaPlayerCompleteCalled;

    private static DevilSound instance;

    /**
     * A copy of the parameters given to sound(), with "playing" kept at "Y" or "N"; it is null
     * before the first sound and after release.
     */
    JSONObject currentInfo;
    boolean notification = false;

    public DevilSound() {
    }

    /**
     * Writes the current position and duration, both in milliseconds, into currentInfo before
     * returning it; returns null when nothing is loaded.
     */
    public JSONObject getCurrentInfo() {

        try {
            if (this.currentInfo != null && mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                this.currentInfo.put("currentPosition", currentPosition);
                this.currentInfo.put("duration", duration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.currentInfo;
    }

    /**
     * The listener registered with the focus request. Unlike onAudioFocusChange, it also informs
     * the control callback and the service. A transient or permanent loss pauses, and any of the
     * three gain kinds resumes; AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK matches neither branch, so
     * playback carries on.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                //focus has been lost
                DevilSound.this.pause();
                controlCallbackPause();
                sendIntentToService("pause");
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN ||
                    focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT ||
                   focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            ) {
                //focus has been regained
                DevilSound.this.resume();
                controlCallbackResume();
                sendIntentToService("resume");
            }
        }
    };


    /**
     * Created on first call; the tick loop reads the player through this same instance.
     */
    public static DevilSound getInstance() {
        if (instance == null) {
            instance = new DevilSound();
        }
        return instance;
    }

    /**
     * Reads the keys url, music, start (seconds), notification, notification_url, title, artist
     * and artwork from param. Calling release first tears down the previous session and
     * notification and clears currentInfo before it is rebuilt.
     */
    public void sound(final Activity activity, final JSONObject param) {

        try {
            this.release();
            this.context = activity.getApplicationContext();

            // Copied through toString so that later puts of playing, position and duration do not
            // change the caller's object.
            currentInfo = new JSONObject(param.toString());
            currentInfo.put("playing","Y");

            if (param.has("music")) {
                music = param.optBoolean("music");
            } else {
                music = true;
            }

            // prepare() below blocks until the source is ready, which can take a long time for a
            // network URL, so the whole setup runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {


                        String url = param.optString("url");

                        if (mediaPlayer != null) {
                            try {
                                // Removing the completion listener before stop keeps the old
                                // player from reporting a completion for a sound that is being
                                // replaced.
                                mediaPlayer.setOnCompletionListener(null);
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            } catch (Exception e) {
                                // the old player may already be released
                            } finally {
                                mediaPlayer = null;
                            }
                        }

                        // A fresh player for every sound also makes it differ from
                        // recentMediaPlayerCompleteCalled, so each sound reports completion once.
                        mediaPlayer = new MediaPlayer();


                        // Non-music sounds keep the player's default attributes.
                        if (music) {
                            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build());
                        }

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                try {
                                    //start : 초 단위 시작 위치
                                    if (param.has("start")) {
                                        int start = param.optInt("start");
                                        // start is given in seconds and seekTo takes milliseconds,
                                        // so start 90 seeks to 90000.
                                        mp.seekTo(start * 1000);
                                    }

                                    mediaPlayer.start();
                                    // Set only after start; speed() applies a rate immediately
                                    // only while this is true and otherwise stores it.
                                    prepared = true;


//speed
                                    if(reservedSoundSpeed != -1) {
                                        speed(reservedSoundSpeed);
                                        //speed 집어넣기.
                                    }

                                    updatePlaybackState();


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Returning false means the framework goes on to call the completion
                        // listener, so a playback error ends up reported as a completion.
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                return false;
                            }
                        });

                        // Routed through completeCallbackIf so that a repeated completion from the
                        // same player is reported only once.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {

                                        //workaround onComlpete Called twice bug...
                                        completeCallbackIf(mp);
                            }
                        });

                        //TODO 네트워크에서 seekable하게 실행되는지 체크하기.
                        mediaPlayer.setDataSource(activity.getApplicationContext(),Uri.parse(url));

                        // Blocks this worker thread until the source is ready.
                        mediaPlayer.prepare();

                        // Kept in the field as well, because release() reads the field to decide
                        // whether to hide the notification.
                        boolean notification = param.optBoolean("notification",false);
                        DevilSound.this.notification = notification;
                        // Focus, session and notification setup and the start of ticking are done
                        // on the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                //미디어 컨트롤.
                                if (music) {
                                    registPlayerControllerLockScreen(activity.getApplicationContext(), param);
                                }

                                if(DevilSound.this.notification) {
                                    constructPlayNotification(context);
                                }

                                // Starts the one-second loop; it keeps going only while the player
                                // plays and a tick callback is set.
                                tick();
                            }
                        });

                    }catch(Exception e ) {
                        e.printStackTrace();
                    }


                }
            }).start();

        } catch(Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Clears tickCallback first, so the tick loop stops at its next run. The callbacks run only
     * when the current JevilInstance activity casts to DevilActivity; if that lookup or cast
     * throws, the exception is caught and nothing is reported for this player.
     */
    public void completeCallbackIf(MediaPlayer mp){
        try {
            tickCallback = null;
            if(recentMediaPlayerCompleteCalled != mp) {
                DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
                // Recorded before the callbacks run, so a second completion call for the same
                // player is skipped.
                recentMediaPlayerCompleteCalled = mp;
                if(callback != null){

                    callback.onComplete();
                }

                controlCallbackComplete();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The class's own focus listener; onStop passes this object to abandonAudioFocus, while the
     * focus request itself registers afChangeListener.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                //audio 중지.
                pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                //audio 중지.
                pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // loss_playing is recorded only if audio was actually playing, so AUDIOFOCUS_GAIN
                // resumes only what this loss paused.
                if(isPlaying()) {

                    //audio 중지. 다시 원상복구.
                    loss_playing = true;
                    pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                if (loss_playing) {
                    //audio resume.
                    resume();
                }
                break;
        }
    }


    /**
     * Called on the main thread from sound() only when music is true. It requests focus, builds a
     * session whose media-button PendingIntent targets MediaButtonReceiver, and fills the metadata
     * from title, artist and artwork.
     */
    public void registPlayerControllerLockScreen(Context context, JSONObject param) {
        //lock 상태에서 제어 및 표시.
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Initialize the object
        AudioFocusRequest mAudioFocusRequest;

        AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // With delayed gain accepted, the request may be granted later, and afChangeListener then
        // gets AUDIOFOCUS_GAIN; new Handler() binds to the calling thread's looper, which is the
        // main one here.
        mAudioFocusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(mPlaybackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(afChangeListener,
                                // Pass a new Handler
                                new Handler())
                        .build();


        mAudioManager.requestAudioFocus(mAudioFocusRequest);


        // Translates session and media-button events into the same pause, resume and stop paths
        // used elsewhere, plus control callback notifications.
        MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

                String intentAction = mediaButtonEvent.getAction();
                // Only ACTION_MEDIA_BUTTON intents are inspected; BECOMING_NOISY and any other
                // action go to the default handling.
                if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
                    if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {

                        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                        if (event == null) {
                            return super.onMediaButtonEvent(mediaButtonEvent);
                        }

                        int keyCode = event.getKeyCode();
                        int action = event.getAction();
                        event.getEventTime();

                        // only the first key-down event is handled
                        if (event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {

                                // Stop releases the player, session and notification, then tells
                                // the callback and the service.
                                case KeyEvent.KEYCODE_MEDIA_STOP:
                                    DevilSound.this.release();
                                    controlCallbackStop();
                                    sendIntentToService("stop");
                                    break;

                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    DevilSound.this.pause();

                                    updatePlaybackState();
                                    controlCallbackPause();
                                    sendIntentToService("pause");
                                    break;

                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    DevilSound.this.resume();

                                    updatePlaybackState();
                                    controlCallbackResume();
                                    sendIntentToService("resume");
                                    break;


                                // Next and previous seek 15 seconds rather than changing tracks;
                                // at 100 s, next seeks to 115 s, and past the end move() reports
                                // completion instead.
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    DevilSound.this.move(15);
                                    if (controlCallback != null) {
                                        controlCallback.next();
                                    }

                                    break;

                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    DevilSound.this.move(-15);
                                    if (controlCallback != null) {
                                        controlCallback.prev();
                                    }
                                    break;

                                // Other keys go to the default handling.
                                default:
                                    return super.onMediaButtonEvent(mediaButtonEvent);
                            }
                            // A key handled here is not handled again by the default handling.
                            return true;
                        }

                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                // Follows the same resume path as the PLAY key: the player, the control callback,
                // the service, then the session state.
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                DevilSound.this.resume();
                controlCallbackResume();
                sendIntentToService("resume");
                DevilSound.this.updatePlaybackState();
            }

            @Override
            public void onStop() {

                // Abandons focus and deactivates the session without releasing the player or
                // telling the control callback, unlike KEYCODE_MEDIA_STOP.
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                am.abandonAudioFocus(DevilSound.this);
                mediaSession.setActive(false);
            }


            @Override
            public void onPause() {
                // Follows the same pause path as the PAUSE key.
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                DevilSound.this.pause();

                controlCallbackPause();
                sendIntentToService("pause");
                updatePlaybackState();
            }

            // Only informs the control callback; the player position is not changed here, unlike
            // the NEXT key.
            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                try {
                    if (controlCallback != null) {
                        controlCallback.next();
                    }
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();

                try {
                    if (controlCallback != null) {
                        controlCallback.prev();
                    }
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            };

            @Override
            public void onRewind() {
                super.onRewind();
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
            }


            // The position arrives in milliseconds and seek takes whole seconds, so 12345 ms is
            // cut to 12 and seeks to 12000 ms.
            @Override
            public void onSeekTo(long position) {
                super.onSeekTo(position);

                DevilSound.this.seek((int) (position / 1000));

            }
        };



        ComponentName componentName = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(componentName);

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent mbrIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);


        // Create a new MediaSession.
        mediaSession = new MediaSessionCompat(context, "DevilSession", null, mbrIntent);


        // The callback must be set before activation so the first events from controllers are
        // delivered.
        mediaSession.setCallback(callback);

        mediaSession.setActive(true);


        // Shared builder: the artwork thread adds the bitmap later, and updatePlaybackState builds
        // the metadata from it every time, so the artwork stays in each later metadata update.
        builder = new MediaMetadataCompat.Builder();


        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setTitle("")
                .setDescription("")
                .setSubtitle("")
                .build();

        // A single queue item with an empty description.
        MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(description, 4121);

        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        queue.add(queueItem);

        mediaSession.setQueue(queue);


        if (param.has("title")) {
            String title = param.optString("title");
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        }


        //artist = name
        if (param.has("artist")) {
            String artist = param.optString("artist");
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        }

        //image url
        if (param.has("artwork")) {

            // The artwork is downloaded on its own thread because network access is not allowed on
            // the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        String url = param.optString("artwork");

                        URL mediaUrl = new URL(url);

                        InputStream in  = (InputStream) mediaUrl.getContent();

                        Bitmap bitmap = BitmapFactory.decodeStream(in);

                        // Scaled to 200 by 200 regardless of aspect ratio, with filtering off.
                        bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, false);

                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);

                        // The metadata is set on the main looper, where the session is also
                        // released.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                //set lock screen 에서 업데이트 해야 하는 것.

                                // The session is gone when the sound was released meanwhile.
                                if (mediaSession != null) mediaSession.setMetadata(builder.build());


                            }
                        });

                    }catch(Exception e ){
                        e.printStackTrace();
                    }
                }
            }).start();



        }

        // A duration of 0 until updatePlaybackState writes the player's real duration.
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0);
        updatePlaybackState();

    }

    /**
     * Publishes PLAYING or PAUSED with the player position in milliseconds and advertises the
     * play, pause, skip, stop and seek actions, then rewrites the duration metadata. It reads the
     * player whenever a session exists, so the session is only set up after a player is in place.
     */
    public void updatePlaybackState() {

        //position, duration 최신화요
        if(mediaSession != null) {
            Log.i(TAG, "updatePlaybackState");

            PlaybackStateCompat mpbsc = (new PlaybackStateCompat.Builder())
                    .setActions(PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO)
                    .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, mediaPlayer.getCurrentPosition(), 1.0f)
                    .build();

            mediaSession.setPlaybackState(mpbsc);

            //duration 넣어줌.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration());
            mediaSession.setMetadata(builder.build());

        }

    }


    //main thread로 호출 하기.
    public void tick() {
        //thread 에서 유아이 관련 작업은.
        //ui thread로.
        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Each run reposts itself only while the player is playing and tickCallback is
                // set; once either fails the chain ends, and resume() or setTickCallback starts it
                // again.
                try {

                    if (mediaPlayer != null && mediaPlayer.isPlaying() && tickCallback != null) {

                        // Whole seconds by integer division, so 61500 ms gives 61.
                        int currentPos = DevilSound.getInstance().mediaPlayer.getCurrentPosition() / 1000;
                        int duration = DevilSound.getInstance().mediaPlayer.getDuration() / 1000;
                        //currentSeconds,  durationSeconds
                        tickCallback.onTick(currentPos, duration);
                        // The next run is scheduled before the session state is refreshed, so a
                        // failure in the refresh does not stop the loop.
                        tick();
                        DevilSound.this.updatePlaybackState();


                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        },1000);



    }

    /**
     * Bound to the main looper, so tick callbacks and session updates from the loop run on the UI
     * thread.
     */
    Handler tickHandler = new Handler(Looper.getMainLooper());

    boolean prepared = false;
    /**
     * Clears currentInfo and prepared and tears down the session; setting the session to null
     * makes a pending artwork update skip itself. The notification is hidden only when the last
     * sound asked for one.
     */
    public void release() {
        currentInfo = null;

        prepared = false;
        if(this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }

        if(mediaSession != null) {
            mediaSession.setPlaybackState(null);
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }

        if(notification) {
            hidePlayNotification(context);
        }
    }


    /**
     * Pauses only while playing, but marks currentInfo as not playing in every case and refreshes
     * the session whenever a player exists.
     */
    public void pause() {
        try {

            if(this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
            }

            if(this.currentInfo != null) {
                this.currentInfo.put("playing","N");
            }


            if(mediaPlayer != null) {
                updatePlaybackState();
            }


        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the player, marks it playing, refreshes the session and restarts the tick loop.
     */
    public void resume() {
        try {
            if(this.mediaPlayer != null) {

                this.mediaPlayer.start();


            }

            if(this.currentInfo != null) {
                this.currentInfo.put("playing","Y");
            }

            updatePlaybackState();
            tick();

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 means no speed is waiting to be applied.
     */
    float reservedSoundSpeed = -1;

    /**
     * Has effect only on API 23 and above. Before preparation the rate is kept, so speed(1.5)
     * called early is applied by onPrepared.
     */
    public void speed(float v) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(mediaPlayer != null && prepared != false) {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(v));
                reservedSoundSpeed = -1;
            } else {
                // applied once the player is prepared
                reservedSoundSpeed = v;
            }
        }


    }

    //15  -> + 15
    //-15 -> -15
    public void move(int second) {

        //move only can be executed when player do not meet completion state.
        if(mediaPlayer != null) {

            // A position of 5000 ms moved by -15 gives -10000, which is clamped to 0.
            int moved = mediaPlayer.getCurrentPosition() + second * 1000; //milliseond 값 입니다.

            if(moved <0) {
                moved = 0;
            }

            // A target past the end reports completion instead of seeking.
            if(moved > mediaPlayer.getDuration()) {
                completeCallbackIf(mediaPlayer);
                //completion
            } else {
                mediaPlayer.seekTo(moved);
            }

        }
    }

    /**
     * Absolute position in whole seconds; the session's seek callback converts from milliseconds
     * first.
     */
    public void seek(int second) {

        if(mediaPlayer != null) {
            mediaPlayer.seekTo(second * 1000);
        }
    }

    /**
     * Reports false when there is no player or when the player throws IllegalStateException.
     */
    public boolean isPlaying() {
        boolean is = false;
        try {
            
            if (mediaPlayer != null) {
                is = mediaPlayer.isPlaying();
            }
        } catch(IllegalStateException e){
            // player in an invalid state counts as not playing
        }
        return is;
    }

    /**
     * Stops the service and removes its foreground notification through its static instance; any
     * exception is ignored.
     */
    public void hidePlayNotification(Context ctx){
        try {
            Log.i(TAG, "hidePlayNotification");

            final Intent serviceIntent = new Intent(ctx, DevilSoundService.class);
            ctx.stopService(serviceIntent);



            if(DevilSoundService.instance != null){

                DevilSoundService.instance.stopForeground(true);
            }

        } catch(Exception e){

        }


    }

    public void constructPlayNotification(Context ctx) {

        try {

                final Intent serviceIntent = new Intent(ctx, DevilSoundService.class);

                // An absent notification_url yields null, so no url extra is added.
                String noti_url = currentInfo.optString("notification_url",null);

                if(noti_url != null) {
                    serviceIntent.putExtra("url", noti_url);
                }

                ctx.startService(serviceIntent);


        } catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Reads the notification flag from currentInfo, so after release() nothing is sent.
     * startForegroundService obliges the service to call startForeground soon after it starts.
     */
    public void sendIntentToService(String command) {
        try {
            boolean bNoti = false;

            if (currentInfo != null) {
                bNoti = currentInfo.optBoolean("notification",false);
            }

            if (bNoti) {
                final Intent intent = new Intent(context, DevilSoundService.class);
                intent.putExtra("command", command);
                context.startForegroundService(intent);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * These wrappers do nothing while no control callback is set.
     */
    public void controlCallbackPrev() {

        if(controlCallback != null) {
            controlCallback.prev();
        }
    }

    public void controlCallbackNext() {
        if(controlCallback != null) {
            controlCallback.next();
        }
    }

    public void controlCallbackStop() {
        if(controlCallback != null) {

            controlCallback.stop();
        }
    }

    public void controlCallbackResume() {
        if(controlCallback != null) {
            controlCallback.resume();
        }
    }

    public void controlCallbackPause() {
        if(controlCallback != null) {
            controlCallback.pause();
        }
    }


    public void controlCallbackComplete() {
        if(controlCallback != null) {
            controlCallback.complete();
        }
    }

    public MediaSessionCompat getMediaSession() {
        return this.mediaSession;
    }

    public void setCallback(DevilSoundCallback cb) {
        callback = cb;
    }

    /**
     * Starts the tick loop at once if audio is already playing; otherwise resume() starts it
     * later.
     */
    public void setTickCallback(DevilSoundTickCallback cb) {
        tickCallback = cb;
        if(tickCallback != null){
            //setup tick.
            if(isPlaying()) {
                tick();
            }
        }

    }


    public void setSoundControlCallback(DevilSoundControlCallback cb) {
        controlCallback = cb;
    }

    /**
     * Pauses only sounds started with music set to false.
     */
    public void stopIfNotMusic() {
        if(music == false){
            pause();
        }
    }

    /**
     * Both values are in whole seconds.
     */
    public interface DevilSoundTickCallback {
        public void onTick(int currentPosition, int duration);
    }

    public interface DevilSoundCallback {
        public void onComplete();
    }

    /**
     * Notified after the player has already acted on a focus change, media key or session event,
     * and on completion.
     */
    public interface DevilSoundControlCallback {
        public void pause();
        public void stop();
        public void resume();
        public void next();
        public void prev();
        public void complete();
    }



}
