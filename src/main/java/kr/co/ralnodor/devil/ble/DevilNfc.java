/*
 * A single shared instance runs one NFC read at a time. read stops any earlier read, checks that
 * the current activity has an adapter that is turned on, keeps that activity and the callback in
 * fields, and turns on reader mode. When a tag is found, readTag builds the result on the reader
 * thread and posts it to the main thread, which takes the stored callback, calls stop and only
 * then delivers it, so every callback gets at most one result. stop turns reader mode off on the
 * same stored activity and clears both fields.
 */
package kr.co.ralnodor.devil.ble;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that reads one NFC tag in reader mode on the current activity. The callback gets
 * {r:true, id, tech, records:[{tnf, type, text, hex}]} once, with the tag id and each payload in
 * hex, or {r:false, msg} when NFC is missing, off or the tag can't be read. A new read replaces
 * the previous callback.
 */
public class DevilNfc {

    private static DevilNfc instance;

    /**
     * Created lazily on the first call and kept for the life of the process.
     */
    public static DevilNfc getInstance() {
        if (instance == null) {
            instance = new DevilNfc();
        }

        return instance;
    }

    public interface DevilNfcReadCallback {
        void onComplete(JSONObject callbackData);
    }

    NfcAdapter nfcAdapter;
    /**
     * disableReaderMode must get the activity reader mode was enabled on, so it is kept until
     * stop.
     */
    Activity readingActivity;
    DevilNfcReadCallback readCallback;

    public void read(JSONObject option, DevilNfcReadCallback callback) {
        try {
            // A read still waiting is dropped here: its reader mode is turned off and its callback
            // is cleared without ever being called.
            stop();
            Activity activity = JevilInstance.getCurrentInstance().getActivity();
            nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            if (nfcAdapter == null) {
                callback.onComplete(new JSONObject().put("r", false).put("msg", "NFC is not supported"));
                return;
            }
            if (!nfcAdapter.isEnabled()) {
                callback.onComplete(new JSONObject().put("r", false).put("msg", "NFC is off"));
                return;
            }

            readingActivity = activity;
            readCallback = callback;
            // Every listed tag technology is polled; without a skip-NDEF flag the platform checks
            // for NDEF itself, which is what fills the cached message readTag uses.
            int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                    | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE;
            nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    // Runs on a binder thread; the result goes back on the main thread.
                    final JSONObject result = readTag(tag);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Copied before stop clears the field; if stop already ran, it is null
                            // and nothing is delivered.
                            DevilNfcReadCallback cb = readCallback;
                            stop();
                            if (cb != null)
                                cb.onComplete(result);
                        }
                    });
                }
            }, flags, null);
        } catch (Exception e) {
            // Any failure here goes to the exception handler, and the callback is not called.
            DevilExceptionHandler.handle(e);
        }
    }

    public void stop() {
        if (nfcAdapter != null && readingActivity != null) {
            try {
                nfcAdapter.disableReaderMode(readingActivity);
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }
        readingActivity = null;
        readCallback = null;
    }

    JSONObject readTag(Tag tag) {
        JSONObject result = new JSONObject();
        try {
            result.put("r", true);
            result.put("id", DevilUtil.byteArrayToHex(tag.getId()));
            result.put("tech", new JSONArray(Arrays.asList(tag.getTechList())));

            JSONArray records = new JSONArray();
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                // The message read when the tag was found; the tag is asked again only without it.
                NdefMessage message = ndef.getCachedNdefMessage();
                if (message == null) {
                    // getNdefMessage needs an open connection; the finally closes it even when the
                    // read throws.
                    ndef.connect();
                    try {
                        message = ndef.getNdefMessage();
                    } finally {
                        ndef.close();
                    }
                }
                // A tag with no NDEF message, or a null message, yields an empty records array
                // with r still true.
                for (int i = 0; message != null && i < message.getRecords().length; i++) {
                    NdefRecord record = message.getRecords()[i];
                    records.put(new JSONObject()
                            .put("tnf", record.getTnf())
                            .put("type", new String(record.getType(), StandardCharsets.UTF_8))
                            .put("text", recordText(record))
                            .put("hex", DevilUtil.byteArrayToHex(record.getPayload())));
                }
            }
            result.put("records", records);
        } catch (Exception e) {
            // The partly filled result is thrown away, so the caller never gets records from a
            // half-read tag.
            result = new JSONObject();
            try {
                result.put("r", false).put("msg", "NFC read failed: " + e.getMessage());
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Well-known text records drop their status byte and language code, URI records give the
     * whole URI, and any other payload is read as UTF-8.
     */
    String recordText(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
            // The status byte holds the language code length in its low six bits and UTF-16 in its
            // top bit: a status of 0x02 followed by "en" puts the text at offset 3, decoded as
            // UTF-8.
            int langLength = payload[0] & 0x3F;
            boolean utf16 = (payload[0] & 0x80) != 0;
            // The min keeps a language length longer than the payload from reading past its end;
            // the text is then empty.
            int start = Math.min(1 + langLength, payload.length);
            return new String(payload, start, payload.length - start, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        }
        // toUri returns null for a record that holds no URI, and the payload is then read as plain
        // UTF-8.
        Uri uri = record.toUri();
        if (uri != null)
            return uri.toString();
        return new String(payload, StandardCharsets.UTF_8);
    }
}
