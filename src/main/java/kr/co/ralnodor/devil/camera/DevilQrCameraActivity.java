/*
 * Runs a QR code scanner built on the ZXing embedded CaptureManager and DecoratedBarcodeView, and
 * reports decoded text through DevilCamera's callback. setParent must be called before the
 * activity resumes, because onResume uses the parent to reattach the current Jevil instance and
 * run the parent's QR resume hook. An optional "blockName" in the intent's "param" JSON builds an
 * overlay layout. Its "cancel" view closes the scanner, and its "front" view relaunches it with
 * the other camera.
 */
package kr.co.ralnodor.devil.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilQrCameraActivity extends Activity implements DecoratedBarcodeView.TorchListener , WildCardMeta.WildCardConstructorInstanceCallback{
    private final static String TAG = "DEVILCAMERA";
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private ImageButton switchFlashlightButton;
    private ImageButton setting_btn;
    private Boolean switchFlashlightButtonCheck;
    /**
     * Set in onResume and cleared in onPause, so it points at this scanner only while it is in
     * front.
     */
    public static DevilQrCameraActivity instance;
    /**
     * Static, so it outlives the relaunch done by backFront and is shared by every instance of
     * this activity.
     */
    private static DevilActivity parent;
    View mainWc;

    public static void setParent(DevilActivity a) {
        Log.i("DEVILCAMERA", "setParent");
        parent = a;
    }

    /**
     * Whether the camera in use faces front. It is replaced by "startFront" when "param" is
     * present, and a missing key there gives false.
     */
    boolean front = true;
    /**
     * Time of the last reported scan in milliseconds; zero lets the first code through.
     */
    long lastCapture = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_qr_activity);

        // True means the next flashlight tap turns the torch on; the torch listener methods below
        // keep this in step.
        switchFlashlightButtonCheck = true;

        setting_btn = (ImageButton) findViewById(R.id.setting_btn);

        switchFlashlightButton = (ImageButton) findViewById(R.id.switch_flashlight);
        if (!hasFlash()) {
            switchFlashlightButton.setVisibility(View.GONE);
        }

        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setTorchListener(this);

        capture = new CaptureManager(this, barcodeScannerView);
        // Reads the scanner settings passed in the intent by IntentIntegrator, including the
        // camera id chosen in backFront.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();



        try {
            String param = getIntent().getStringExtra("param");

            if(param != null) {
                JSONObject payload = new JSONObject(param);

                boolean startFront = payload.optBoolean("startFront");
                front = startFront;

                // When true, the default, the scanner closes after the first accepted code; when
                // false, it keeps scanning.
                boolean finish = payload.optBoolean("finish", true);

                barcodeScannerView.decodeContinuous(new BarcodeCallback() {

                    @Override
                    public void barcodeResult(BarcodeResult result) {

                        try {
                            long current = System.currentTimeMillis();

                            if(result.getText() != null) {
                                // Continuous decoding calls back for every decoded frame, so codes
                                // within 3000 ms of the last accepted one are dropped. For
                                // example, after a scan accepted at 10000 ms, a read at 12000 ms
                                // is ignored and one at 13001 ms is reported.
                                if(current - lastCapture > 3000) {
                                    lastCapture = current;

                                    DevilUtil.playSound(getApplicationContext(), R.raw.devil_camera_record);

                                    // The caller receives {"code": text, "r": true}. Any exception
                                    // here, such as a missing callback, is only logged.
                                    DevilCamera.getInstance().getDevilCameraCallback().onComplete(true, "",
                                            new JSONObject().put("code", result.getText())
                                                    .put("r", true));

                                    if(finish) {
                                        finish();
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void possibleResultPoints(List<ResultPoint> resultPoints) { }
                });

                if (payload.has("blockName")) {
                    String blockName = payload.optString("blockName");
                    String blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);

                    JSONObject block = WildCardConstructor.getInstance().getBlockJson(blockId);

                    WildCardUtil.fitToScreen(block, -WildCardUtil.SKETCH_STATUS_BAR_HEIGHT);

                    ViewGroup main = findViewById(R.id.devil_container);

                    // The overlay uses this activity as its instance callback, so the overlay's
                    // custom actions reach onInstanceCustomAction below.
                    mainWc = WildCardConstructor.constructLayer(getApplicationContext(), main, block, this);
                    mainWc.setBackgroundColor(Color.TRANSPARENT);

                    // The overlay is filled from the data of the activity the current Jevil
                    // instance points at.
                    WildCardMeta meta = (WildCardMeta) ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).mainWc.getTag(R.id.wcMeta);
                    WildCardConstructor.applyRule(getApplicationContext(), mainWc, meta.correspondData);

                    WildCardMeta parentMeta = (WildCardMeta) mainWc.getTag(R.id.wcMeta);
                    if (parentMeta.getView("cancel") != null)
                        parentMeta.getView("cancel").setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancel();
                            }
                        });

                    if (parentMeta.getView("front") != null) {
                        parentMeta.getView("front").setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                backFront();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        finish();
    }

    /**
     * Closes this scanner and starts a new one from the current Jevil activity with the same
     * "param" and "startFront" flipped. The camera id is set to the opposite side: when front is
     * true, the new scan uses the back camera. Without a "param" extra, parsing throws after
     * finish, so the scanner just closes.
     */
    public void backFront() {
        finish();

        try {
            String param = getIntent().getStringExtra("param");

            JSONObject payload = new JSONObject(param);
            payload.put("startFront", !front);

            IntentIntegrator integrator = new IntentIntegrator(JevilInstance.getCurrentInstance().getActivity());
            integrator.setOrientationLocked(true);
            integrator.setBeepEnabled(true);
            integrator.setCaptureActivity(DevilQrCameraActivity.class);
            integrator.setCameraId(front ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
            integrator.addExtra("param", payload.toString());
            integrator.initiateScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * QRCode 카메라 켜지고 데이터 감지
     */
    @Override
    protected void onResume() {
        super.onResume();

        capture.onResume();
        instance = this;
        try {

            Log.i("DEVILCAMERA", "onResume");
            // Reattaches the current Jevil instance to the parent's script context and activity
            // before the parent's QR resume hook runs. With no parent set, this throws, the error
            // is handled below, and scanning goes on.
            JevilInstance.getCurrentInstance().setJevilCtx(parent.getJevil());
            JevilInstance.getCurrentInstance().setActivity(parent);

            parent.callOnResumeQrIfHas();

        }catch (Exception e) {
            Log.i("DEVILCAMERA", e.getMessage());
            DevilExceptionHandler.handle(e);
        }

        // A partial wake lock keeps the CPU running while the scanner is in front; a new one is
        // acquired on each resume and released in onPause.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "DevilCamera::DevilCamera");
        wakeLock.acquire();
    }

    /** Held while the scanner is in front, from resume to pause. */
    PowerManager.WakeLock wakeLock;

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
        if (wakeLock != null) wakeLock.release();

        Log.i("DEVILCAMERA", "onPause");
        instance = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();

        // The shared reference is cleared only if it still points at this activity, so a newer
        // scanner started by backFront keeps its own.
        if (instance == this) instance = null;

        Log.i("DEVILCAMERA", "onDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }


    /**
     * Turns the torch on or off according to the flag. The flag only flips when the view reports
     * the change through onTorchOn or onTorchOff.
     */
    public void switchFlashlight(View view) {
        if (switchFlashlightButtonCheck) {
            barcodeScannerView.setTorchOn();
        } else {
            barcodeScannerView.setTorchOff();
        }
    }
    /**
     * Check if the device's camera has a Flashlight.
     * @return true if there is Flashlight, otherwise false.
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onTorchOn() {
        switchFlashlightButton.setImageResource(R.drawable.devil_camera_flash);
        switchFlashlightButtonCheck = false;
    }

    @Override
    public void onTorchOff() {
        switchFlashlightButton.setImageResource(R.drawable.devil_camera_flash);
        switchFlashlightButtonCheck = true;
    }

    @Override
    public boolean onInstanceCustomAction(Context context, WildCardMeta meta, String action, List<String> payload, View v) {
        // Forwards the overlay's custom actions to the activity the current Jevil instance points
        // at, together with that activity's own main meta, so the actions run as if on that
        // screen.
        DevilActivity parent = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        WildCardMeta parentMeta = (WildCardMeta) parent.mainWc.getTag(R.id.wcMeta);
        return parent.onInstanceCustomAction(context, parentMeta, action, payload, v);
    }

    /**
     * Replaces the data in the parent's main meta and reapplies the rules to this scanner's
     * overlay only. mainWc is set only when "blockName" was given.
     */
    public void updateMeta(NativeObject correspondData) {
        WildCardMeta meta = (WildCardMeta) parent.mainWc.getTag(R.id.wcMeta);
        meta.correspondData = correspondData;
        WildCardConstructor.applyRule(getApplicationContext(), mainWc, meta.correspondData);
    }

    public DevilActivity getDevilParent() {
        return parent;
    }
}
