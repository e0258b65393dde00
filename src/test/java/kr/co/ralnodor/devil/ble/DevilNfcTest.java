/*
 * Robolectric test that checks the DevilNfc screen against a shadowed NFC adapter. setUp turns on
 * both the NFC feature flag and the hardware flag so that getDefaultAdapter returns an adapter
 * that is enabled. The test taps start, delivers a mock NDEF tag through the shadow adapter, and
 * reads the tag's JSON event. It then checks how reader mode is entered and left, and what is
 * reported when NFC is off.
 */
package kr.co.ralnodor.devil.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Locale;

import kr.co.ralnodor.devil.DeviceScreen;

@RunWith(RobolectricTestRunner.class)
public class DevilNfcTest {
    /**
     * This is the tech code given to createMockTag, so the tag lists the Ndef technology.
     */
    static final int NDEF = 6;

    NfcAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The feature flag and the hardware flag are both set. Without them getDefaultAdapter has
        // no adapter to return.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
    }

    static Tag ndefTag(NdefMessage message) {
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The tag's id bytes are reported as the hex string "041AB2".
        return Tag.createMockTag(new byte[]{0x04, 0x1A, (byte) 0xB2}, new int[]{NDEF}, new Bundle[]{extras}, 1L);
    }

    @Test
    public void startReadsATagInReaderModeAndStopEndsIt() throws Exception {
        DeviceScreen s = new DeviceScreen(DevilNfc.class);
        s.tap("nfc_start");
        assertTrue(shadowOf(adapter).isInReaderMode());
        // Dispatching the tag stands in for a tag coming into range while reader mode is on.
        shadowOf(adapter).dispatchTagDiscovered(ndefTag(new NdefMessage(
                NdefRecord.createTextRecord("en", "hello"), NdefRecord.createUri(Uri.parse("https://example.com/a")))));
        JSONObject tag = s.await("nfc", 1);
        assertEquals(true, tag.getBoolean("r"));
        assertEquals("041AB2", tag.getString("id").toUpperCase(Locale.ROOT));
        // The tech list is reported by full class name.
        assertEquals("android.nfc.tech.Ndef", tag.getJSONArray("tech").getString(0));
        JSONArray records = tag.getJSONArray("records");
        assertEquals("hello", records.getJSONObject(0).getString("text"));
        // "T" is the NDEF type of a well-known text record.
        assertEquals("T", records.getJSONObject(0).getString("type"));
        // A URI record is reported with its full URI as its text.
        assertEquals("https://example.com/a", records.getJSONObject(1).getString("text"));
        // One tag a start: reader mode ends with it.
        assertFalse(shadowOf(adapter).isInReaderMode());

        s.tap("nfc_start");
        s.tap("nfc_stop");
        // Stop ends a reader mode that start began before any tag was read.
        assertFalse(shadowOf(adapter).isInReaderMode());

        shadowOf(adapter).setEnabled(false);
        s.tap("nfc_start");
        // With NFC disabled, start reports a message as the second nfc event instead of entering
        // reader mode.
        assertEquals("NFC is off", s.await("nfc", 2).getString("msg"));
    }
}
