/*
 * Records microphone audio to an MP4 file with AAC audio in the app's external movies directory,
 * through one shared instance. start asks for permissions, then builds, prepares and starts a
 * MediaRecorder and sets status to "recording". stop and cancel both stop it, clear the recorder
 * and set status back to "none"; stop answers with the file path, while cancel notifies a one-shot
 * cancel listener. A tick chain on the main looper reports elapsed seconds once a second, but only
 * while status is "recording" and a tick callback is set; start resets the counter.
 */
package kr.co.ralnodor.devil.camera;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONObject;

public class DevilRecord {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static DevilRecord instance;
    /**
     * "none" when idle and "recording" between a successful start and the next stop or cancel;
     * tick and setTickCallback check it.
     */
    private String status = "none";
    MediaRecorder recorder;
    /**
     * File path of the latest start; stop reports it and does not clear it.
     */
    private String targetPath;
    DevilRecordTickCallback tickCallback;
    /**
     * Bound to the main looper, so onTick runs on the UI thread whichever thread calls tick.
     */
    Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Called at most once by cancel and then cleared, so it must be set again before each cancel
     * that should report.
     */
    DevilRecordCancelCallback devilRecordCancelCallback;

    public interface DevilRecordTickCallback {
        void onTick(int second);
    }

    public static DevilRecord getInstance() {
        if (instance == null) {
            instance = new DevilRecord();
        }
        return instance;
    }

    public String getStatus() {
        return status;
    }

    public void beep(Context context) {
        try {
            DevilUtil.playSound(context, R.raw.devil_camera_record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tick sends the current value and then increments it, so the first tick reports 0 about
     * one second after the chain begins.
     */
    int tickSec = 0;
    /**
     * param is not read. The recorder is built only inside the permission callback, so the answer
     * arrives later through callback.
     */
    public void start(Activity activity, JSONObject param, DevilRecordCallback callback) {
        tickSec = 0;

        // On API 33 and above the storage permissions are replaced by the media read permissions.
        String[] permissions = new String[] {"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[] {"android.permission.RECORD_AUDIO", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES"};
        }

        DevilPermission.getInstance().request(activity, permissions, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean granted) {
                if (granted) {
                    recorder = new MediaRecorder();
                    // MediaRecorder needs the audio source before the output format, and the
                    // format before the encoder and prepare; reordering these setters makes the
                    // calls throw IllegalStateException.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    // The millisecond timestamp in the name gives each start its own file.
                    targetPath = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/temp" + System.currentTimeMillis() + ".mp4";
                    recorder.setOutputFile(targetPath);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    // At 128000 bit/s the audio grows by 128000 / 8 = 16000 bytes for each second
                    // of recording.
                    recorder.setAudioEncodingBitRate(128000);
                    recorder.setAudioSamplingRate(44100);

                    try {
                        recorder.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An unprepared recorder cannot start: answered as not started.
                        recorder.release();
                        recorder = null;
                        callback.onComplete(null);
                        return;
                    }
                    recorder.start();
                    status = "recording";

                    // An empty object means recording started, and null means permission was
                    // refused or the recorder could not be prepared.
                    callback.onComplete(new JSONObject());
                } else {
                    callback.onComplete(null);
                }
            }
        });
    }

    /**
     * Does nothing and never calls back when no recording is active; context is not used.
     */
    public void stop(Context context, DevilRecordCallback callback) {
        if (recorder != null) {
            recorder.stop();
            // With recorder cleared, later stop or cancel calls do nothing until the next start.
            recorder = null;
            status = "none";

            try {
                // The answer is a one-key object, {"url": <path of this recording>}.
                callback.onComplete(new JSONObject().put("url", targetPath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface DevilRecordCancelCallback {
        void onCancel();
    }
    public void setDevilRecordCancelCallback(DevilRecordCancelCallback cancelCallback) {
        this.devilRecordCancelCallback = cancelCallback;
    }
    /**
     * Works like stop but reports through the cancel listener instead of a path; this code does
     * not delete the file written at targetPath.
     */
    public void cancel() {
        if (recorder != null) {
            recorder.stop();
            recorder = null;
            status = "none";
            try {
                if (devilRecordCancelCallback != null) {
                    devilRecordCancelCallback.onCancel();
                    devilRecordCancelCallback = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A callback set while recording starts ticking at once, in place of any running chain.
     * Otherwise ticks begin only on a later call to tick().
     */
    public void setTickCallback(DevilRecordTickCallback tickCallback) {
        this.tickCallback = tickCallback;
        if (tickCallback != null) {
            if ("recording".equals(status)) {
                this.tick();
            }
        }
    }

    /**
     * Each run schedules the next one 1000 ms later, so the chain ends by itself once status
     * leaves "recording" or the callback is cleared.
     */
    public void tick() {
        // One chain at a time: a pending tick is replaced.
        tickHandler.removeCallbacksAndMessages(null);
        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked when the tick runs, not when it is scheduled, so a stop within the
                    // second suppresses the pending tick.
                    if (tickCallback != null && "recording".equals(status)) {
                        tickCallback.onTick(tickSec++);
                        tick();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    public interface DevilRecordCallback {
        void onComplete(JSONObject result);
    }
}
