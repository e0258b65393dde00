/*
 * Checks QR scanning both through the library's own capture screen and through the app's scanner,
 * which keeps scanning. start() registers two legacy cameras before starting the host. scan()
 * posts a decode-success message to the barcode view's private handler, as its decoder thread
 * would. Answers reach the test as toasts. The app's scanner is also checked through its static
 * instance, its restart on the front lens and the wake lock it must release.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import kr.co.ralnodor.devil.R;

@RunWith(RobolectricTestRunner.class)
public class DevilQrCameraActivityTest {

    static MediaHost start() throws Exception {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing = id works because CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is 1, so
            // id 0 faces back and id 1 faces front.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        return MediaHost.start();
    }

    /** The scanner's decoder thread reports a frame it read the code in. */
    static void scan(Activity activity, String code) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) activity.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // resultHandler is private, so it is reached by reflection.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        // sendToTarget only queues the message; the host has to idle before the scanner handles
        // it.
        Message.obtain((Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
    }

    @Test
    public void scansACodeWithTheLibrarysScreen() throws Exception {
        MediaHost host = start();
        Activity screen = host.current();
        CaptureActivity capture = host.open("qr", CaptureActivity.class);
        scan(capture, "https://example.com/ticket/7");
        // The capture screen finishes and control returns to the screen that opened it, which then
        // gets the scanned text.
        host.idleUntil(() -> host.current() == screen);
        JSONObject result = host.result();
        assertTrue(result.getBoolean("r"));
        assertEquals("https://example.com/ticket/7", result.getString("code"));
    }

    @Test
    public void blockScannerKeepsScanningSwitchesLensAndCloses() throws Exception {
        MediaHost host = start();
        DevilQrCameraActivity qr = host.open("qr_block", DevilQrCameraActivity.class);
        // While open, the scanner is published in a static field.
        assertEquals(qr, DevilQrCameraActivity.instance);
        assertTrue(ShadowToast.showedToast("qr resumed"));
        scan(qr, "first");
        host.idleUntil(() -> ShadowToast.getTextOfLatestToast().contains("first"));
        // finish:false keeps it open; a code within 3 s of the last is let go
        scan(qr, "second");
        // Runs the queued second result; the latest toast must still name the first code.
        host.pump();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("first"));
        assertFalse(qr.isFinishing());

        // Switching lens restarts the scanner as a new activity instance.
        MediaHost.find(qr.getWindow().getDecorView(), "front").performClick();
        host.idleUntil(() -> host.current() instanceof DevilQrCameraActivity && host.current() != qr);
        DevilQrCameraActivity front = (DevilQrCameraActivity) host.current();
        assertTrue(new JSONObject(front.getIntent().getStringExtra("param")).getBoolean("startFront"));
        // Camera id 1 is the front lens registered in start().
        assertEquals(1, front.getIntent().getIntExtra("SCAN_CAMERA_ID", -1));

        MediaHost.find(front.getWindow().getDecorView(), "qr_close").performClick();
        host.idleUntil(() -> !(host.current() instanceof DevilQrCameraActivity));
        // Closing clears the static instance and releases the wake lock.
        assertNull(DevilQrCameraActivity.instance);
        assertFalse("a closed scanner lets the CPU sleep", ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
