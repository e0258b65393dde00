/*
 * Checks DevilGyroscope through a DeviceScreen. Start registers with SensorManager and reports the
 * start event, and each sensor event sends a collect answer. Data returns a recent window of the
 * stored records, zip packs every record into gzip Base64, and stop unregisters. Event timestamps
 * are in nanoseconds and are 100 ms apart here.
 */
package kr.co.ralnodor.devil.gyroscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

import kr.co.ralnodor.devil.DeviceScreen;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;

@RunWith(RobolectricTestRunner.class)
public class DevilGyroscopeTest {

    @Test
    public void startCollectDataZipAndStop() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Adding a gyroscope to the shadow manager lets start find one; the second test adds none.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        DeviceScreen s = new DeviceScreen(DevilGyroscope.class);
        s.tap("gyro_start");
        assertEquals("start", s.await("gyro", 1).getString("event"));
        // Three events at 1.0, 1.1 and 1.2 s, each with y 1 and x rising by 0.5.
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[]{0.5f * i, 1f, -1f}).setTimestamp(1_000_000_000L + i * 100_000_000L).build());
        }
        // The second gyro answer is the first collect, and it carries y 1.0.
        JSONObject collect = s.await("gyro", 2);
        assertEquals("collect", collect.getString("event"));
        assertEquals(1.0, collect.getDouble("y"), 1e-6);

        s.tap("gyro_data");
        // the last 150 ms, at most 100 records: the two newest, once each
        JSONArray data = s.await("gyroData", 1).getJSONArray("list");
        assertEquals(2, data.length());
        // The older of the two records, at 1.1 s, comes first, and its time is sent as a string.
        assertEquals("1100000000", data.getJSONObject(0).getString("t"));

        s.tap("gyro_zip");
        JSONObject zip = s.await("gyroZip", 1);
        // All three records are packed, not only the recent window.
        assertEquals(3, zip.getInt("len"));
        // 20 bytes a record: the time (8) and x, y, z (4 each).
        assertEquals(60, zip.getInt("byte_len"));
        byte[] packed = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(zip.getString("value"), Base64.DEFAULT))).readAllBytes();
        assertEquals(60, packed.length);
        // The third record starts at byte 40 (2 x 20); its time is 1.2 s and its first float, x,
        // is 0.5 * 2 = 1.0.
        ByteBuffer last = ByteBuffer.wrap(packed, 40, 20);
        assertEquals(1_200_000_000L, last.getLong());
        assertEquals(1.0f, last.getFloat(), 1e-6);

        s.tap("gyro_stop");
        // After stop, the singleton is no longer a registered listener.
        assertFalse(shadowOf(sensors).hasListener(DevilGyroscope.getInstance()));
        // an interval handed over as a whole Integer is read as a long
        NativeObject options = new NativeObject();
        options.put("interval", options, 100);
        assertEquals(Long.valueOf(100), JevilUtil.getLong(options, "interval"));
    }

    @Test
    public void noSensorAndNoDataYet() throws Exception {
        DeviceScreen s = new DeviceScreen(DevilGyroscope.class);
        // Nothing collected yet: the script gets null, and goes on.
        s.tap("gyro_data");
        assertTrue(s.await("gyroData", 1).isNull("list"));
        s.tap("gyro_start");
        JSONObject none = s.await("gyro", 1);
        // With no gyroscope the start answer has r false but still carries the start event.
        assertEquals(false, none.getBoolean("r"));
        assertEquals("start", none.getString("event"));
    }
}
