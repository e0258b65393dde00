/*
 * Collects gyroscope readings through one shared listener and hands them to a callback as JSON
 * objects that carry an r success flag and an event name. startGyroscope registers the listener
 * and clears the buffer, and onSensorChanged appends every reading to cachedList and sends a
 * throttled collect event. getData returns a time window of the buffer as evenly spaced samples,
 * while getZipData packs the whole buffer into compressed Base64 on a worker thread and posts the
 * result back to the main thread. stopGyroscope unregisters the listener but leaves the buffer, so
 * data can still be read after stopping.
 */
package kr.co.ralnodor.devil.gyroscope;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.core.ZipUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilGyroscope implements SensorEventListener {
    private static DevilGyroscope instance;

    SensorManager sensorManager;
    Sensor gyroscopeSensor;

    DevilGyroscopeCallback devilGyroscopeCallback;
    /**
     * Minimum wall-clock milliseconds between two collect callbacks; an interval option replaces
     * it, and the new value stays for later starts.
     */
    long interval = 1000;
    /**
     * Wall-clock time of the last collect callback; because it starts at 0, the first reading
     * always triggers one.
     */
    long lastTime = 0;
    /**
     * Every reading since the last successful start, oldest first; it grows until the next start
     * clears it.
     */
    public List<Value> cachedList = new ArrayList<>();

    public static DevilGyroscope getInstance() {
        if (instance == null)
            instance = new DevilGyroscope();
        return instance;
    }

    public void setDevilGyroscopeCallback(final DevilGyroscopeCallback devilGyroscopeCallback) {
        this.devilGyroscopeCallback = devilGyroscopeCallback;
    }

    /**
     * Without a gyroscope the callback gets r false and nothing is registered. A delay option of
     * fast selects the fastest sensor rate, and any other value the normal rate. Exceptions,
     * including JSON ones, go to DevilExceptionHandler.
     */
    public void startGyroscope(final Activity activity, final NativeObject options, DevilGyroscopeCallback devilGyroscopeCallback) {
        try {
            int delay = SensorManager.SENSOR_DELAY_NORMAL;
            this.devilGyroscopeCallback = devilGyroscopeCallback;
            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            if(sensorManager != null)
                gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (gyroscopeSensor == null) {
                JSONObject jo = new JSONObject();
                devilGyroscopeCallback.onCallback(
                jo.put("r", false).put("event", "start")
                );
            } else {

                if (options.get("delay") != null) {
                    String delayStr = JevilUtil.getString(options, "delay");
                    if (delayStr.equals("fast"))
                        delay = SensorManager.SENSOR_DELAY_FASTEST;
                }
                if (options.get("interval") != null) {
                    interval = JevilUtil.getLong(options, "interval");
                }
                // Clearing before registering keeps readings from an earlier run out of the new
                // buffer.
                cachedList.clear();
                sensorManager.registerListener(this, gyroscopeSensor, delay);
                JSONObject jo = new JSONObject();
                devilGyroscopeCallback.onCallback(
                jo.put("r", true).put("event", "start")
                );

            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

    }

    public JSONArray getData(NativeObject options){
        try {
            // Defaults are a 10000 ms window and at most 100 samples. An empty buffer makes the
            // next line throw; that is handled and the method returns null.
            long last_ms = JevilUtil.getInt(options, "last_ms", 10000);
            long sample = JevilUtil.getInt(options, "sample", 100);
            long this_t = cachedList.get(cachedList.size() - 1).t;
            int check_idx = 0;
            // Scans back from the newest entry to the first one older than last_ms; the window starts
            // just after it. If none is older, check_idx stays 0 and the whole list is used.
            for (int i = cachedList.size() - 1; i>=0; i--) {
                // Sensor timestamps are in nanoseconds, so dividing by 1000000 gives milliseconds.
                long this_last_ms = (this_t - cachedList.get(i).t) / 1000000L;
                if (this_last_ms > last_ms) {
                    check_idx = i + 1;
                    break;
                }
            }
            long rest_n = cachedList.size() - check_idx;
            JSONArray jsonArray = new JSONArray();
            long n = Math.min(sample, rest_n);
            for (int i = 0; i < n; i++) {
                // At most sample entries spread over the whole window without repeats: with rest_n
                // 250 and sample 100 the indices are check_idx + 0, 2, 5, ... 247.
                int get_idx = check_idx + (int)(rest_n * i / n);
                if(get_idx < cachedList.size()) {
                    Value value = cachedList.get(get_idx);
                    JSONObject jo = new JSONObject();
                    // t is sent as a string, which keeps every digit of the long nanosecond
                    // timestamp.
                    jsonArray.put(jo.put("t", "" + value.t).put("x", (double) value.x).put("y", (double) value.y).put("z", (double) value.z));
                }
            }
            return jsonArray;
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
        return null;
    }

    /**
     * The callback receives the entry count, the raw and compressed byte sizes, the Base64 text
     * and the first reading in readable form.
     */
    public void getZipData(final NativeObject options, final DevilGyroscopeCallback devilGyroscopeCallback) {
        // The worker packs a copy: sensor events keep adding to the list on the main thread.
        final List<Value> snapshot = new ArrayList<>(cachedList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Value> cachedList = snapshot;
                try {
                JSONObject ret = new JSONObject();
                int len = cachedList.size();
                // Each record takes 20 bytes, an 8-byte long timestamp and three 4-byte floats,
                // written in ByteBuffer's default big-endian order; e.g. 500 readings give 10000
                // bytes.
                int byte_len = cachedList.size() * 20;
                ByteBuffer wrapped = ByteBuffer.allocate(byte_len);
                for (Value value : cachedList) {
                    wrapped.putLong(value.t);
                    wrapped.putFloat(value.x);
                    wrapped.putFloat(value.y);
                    wrapped.putFloat(value.z);
                }
                byte[] result = ZipUtil.compress(wrapped.array());
                ret.put("len", len);
                ret.put("byte_len", byte_len);
                ret.put("compress_byte_len", result.length);
                String s = Base64.encodeToString(result, Base64.DEFAULT);
                ret.put("r", true);
                ret.put("event", "zip");
                ret.put("value", s);
                // With an empty buffer this get throws, the handler runs and the callback is never
                // called.
                Value value = cachedList.get(0);
                ret.put("first", new JSONObject().put("t", "" + value.t).put("x", (double) value.x).put("y", (double) value.y).put("z", (double) value.z));
                // Posting to the main looper makes the callback run on the main thread, not on the
                // worker.
                new Handler(Looper.getMainLooper()).post(()->
                        {
                            try {
                                devilGyroscopeCallback.onCallback(ret);
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                        }
                );
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
            }
        }).start();
    }

    /**
     * Dropping the callback means no collect event is sent even if one more reading arrives.
     */
    public void stopGyroscope() {
        if(sensorManager != null)
            sensorManager.unregisterListener(this);
        sensorManager = null;
        devilGyroscopeCallback = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    	// Every reading is stored, but the collect callback fires only after more than interval ms
    	// of wall-clock time; e.g. with 1000 ms and readings every 200 ms, about one in five or
    	// six is sent.
    	cachedList.add(new Value(event.timestamp, event.values[0], event.values[1], event.values[2]));
        try {
            if(devilGyroscopeCallback != null && System.currentTimeMillis() - lastTime > interval) {
            lastTime = System.currentTimeMillis();
            JSONObject jo = new JSONObject();
            devilGyroscopeCallback.onCallback(
                jo.put("r", true).put("event", "collect").put("t", "" + event.timestamp).put("x", (double) event.values[0]).put("y", (double) event.values[1]).put("z", (double) event.values[2])
            );
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Receives the start, collect and zip results as JSON objects.
     */
    public interface DevilGyroscopeCallback {
        void onCallback(JSONObject jo);
    }
    
    /**
     * One reading: t is the event timestamp in nanoseconds, and x, y and z are the rates of
     * rotation around the device axes in radians per second.
     */
    public class Value {
    	public long t;
    	public float x;
    	public float y;
    	public float z;
    	public Value(long t, float x, float y, float z) {
    		this.t = t;
    		this.x = x;
    		this.y = y;
    		this.z = z;
    	}
    }
}
