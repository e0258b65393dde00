/*
 * Shows a full-screen camera that takes a photo or records a short video with CameraX, or picks
 * either from the gallery, and returns the file paths as a JSON string in the "result" extra.
 * onCreate reads options from the "param" JSON extra, picks the starting mode and binds the camera
 * once the ProcessCameraProvider future resolves. After that, bindPreview and bindVideo each
 * unbind everything and rebind a preview plus one capture use case for the chosen lens. The ui
 * field tracks a small state machine, and the ui methods swap the visible controls to match it.
 * Photos pass through an ImageCropView before they are saved, and videos must fit minSec..maxSec
 * before the recorded screen appears.
 */
package kr.co.ralnodor.devil.camera;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.naver.android.helloyako.imagecrop.view.ImageCropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;
import kr.co.ralnodor.devil.extra.FlexScreen;
import kr.co.ralnodor.devil.view.WildCardVideoView;

import org.json.JSONObject;

/**
 * The result goes back with DevilCamera.RESULT_COMPLETE or RESULT_CANCEL. Its keys r, image, lat,
 * lng, preview and video are filled by finishWithImage and the complete2 handler, and a cancel
 * sends an empty JSON object.
 */
public class DevilCameraActivity extends AppCompatActivity {

    /**
     * Request codes are passed to startActivityForResult by pickFromGallery and
     * pickVideoFromGallery and matched in onActivityResult, so the two values must stay distinct.
     */
    public static final int REQUEST_GALLERY_PICTURE	= 9253;
    public static final int REQUEST_GALLERY_VIDEO	= 9254;

    /**
     * The loading dialog is shown while a gallery video is resized. A non-null value means it is
     * showing, so showIndicator never stacks a second one and hideIndicator does nothing when it
     * is null.
     */
    Dialog dialog;

    /**
     * PICTURE is the live photo preview and TAKEN is a photo in the crop view. RECORD is the live
     * video preview, RECORDING is recording with the timer running, and RECORDED shows the
     * recorded or picked video. onBackPressed steps back from TAKEN and RECORDED, and tick keeps
     * running only while in RECORDING.
     */
    enum UI_MODE {
        PICTURE
        ,TAKEN
        ,RECORD
        ,RECORDING
        ,RECORDED
    }

    /**
     * Root of the optional custom layer built by constructblockUiIf. It stays null when the param
     * JSON has no blockName.
     */
    View mainWc;

    /**
     * cameraProvider is null until this future's listener runs on the main thread, so binding
     * calls made before that have no provider to use.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    ProcessCameraProvider cameraProvider;
    /**
     * The current photo use case is replaced by every bindPreview and left as it is by bindVideo.
     * It is read by captureImage, the flash button and the orientation listener.
     */
    ImageCapture imageCapture;
    /**
     * Replaced by every bindVideo; captureVideo returns without recording while it is null.
     */
    VideoCapture videoCapture;
    CameraSelector cameraSelector;
    Camera camera;
    /**
     * These paths live in the app's external Pictures and Movies directories and are fixed for the
     * activity's lifetime. Every capture overwrites the same files, and targetPreviewPath holds
     * the JPEG thumbnail of the current video.
     */
    String targetImagePath;
    String targetPreviewPath;
    String targetVideoPath;

    /**
     * front is the lens currently bound, flash is the flash mode for the next ImageCapture, and
     * video says which capture use case is bound. onCreate overwrites all three from the start
     * options.
     */
    boolean front = true;
    boolean flash = true;
    boolean video = true;

    /**
     * Options read from the param JSON; each keeps the default shown here when its key is absent.
     * hasGps comes from the "gps" key, and original makes captureImage return the raw capture
     * without cropping.
     */
    boolean startVideo = false;
    boolean startFront = true;
    boolean startFlash = false;
    boolean hasFrontBack = true;
    boolean hasPicture = true;
    boolean hasVideo = false;
    boolean hasGallery = true;
    boolean hasGps = false;
    boolean original = false;

    /**
     * Bounds in seconds that checkVideoDuration multiplies by 1000 to compare with milliseconds;
     * the defaults accept 3000 to 10000 ms inclusive.
     */
    int minSec = 3;
    int maxSec = 10;

    /**
     * Wanted preview height divided by screen width: 1 gives a square frame and 1.5 a frame half
     * again as tall as it is wide. Used by adjustRatioCapHeight and showTaken.
     */
    float ratio = 1;

    UI_MODE ui = UI_MODE.PICTURE;

    // true when the current picture or video was picked from the gallery (gallery videos get resized on completion)
    boolean galleryImage = true;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every view id looked up below; a missing one throws, and the
        // outer catch then skips the remaining setup.
        setContentView(R.layout.devil_sdk_camera_activity);

        try {
            // Each path makes its own currentTimeMillis call, so the numbers in the three names
            // are not guaranteed to match.
            targetImagePath =  getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + "temp" + System.currentTimeMillis() +  ".jpg";
            targetPreviewPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/" + "preview" + System.currentTimeMillis() +  ".jpg";
            targetVideoPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/" + "temp" + System.currentTimeMillis() +  ".mp4";

            // A missing or malformed param throws into the outer catch, which leaves the camera
            // unbound and none of the buttons wired.
            String param = getIntent().getStringExtra("param");
            JSONObject jo = new JSONObject(param);
            if (jo.has("startVideo")) {
                startVideo = jo.optBoolean("startVideo");
            }
            if (jo.has("startFront")) {
                startFront = jo.optBoolean("startFront");
            }

            if (jo.has("hasFrontBack")) {
                hasFrontBack = jo.optBoolean("hasFrontBack");
            }

            if (jo.has("startFlash")) {
                startFlash = jo.optBoolean("startFlash");
            }

            if (jo.has("hasPicture")) {
                hasPicture = jo.optBoolean("hasPicture");
            }

            if (jo.has("hasVideo")) {
                hasVideo = jo.optBoolean("hasVideo");
            }

            if (jo.has("hasGallery")) {
                hasGallery = jo.optBoolean("hasGallery");
            }
            if (jo.has("gps")) {
                hasGps = jo.optBoolean("gps", false);
            }

            if (jo.has("minSec")) {
                minSec = jo.optInt("minSec");
            }

            if (jo.has("maxSec")) {
                maxSec = jo.optInt("maxSec");
            }

            if (jo.has("ratio")) {
                ratio = (float)jo.optDouble("ratio");
            }

            if (jo.has("original")) {
                original = jo.optBoolean("original", false);
            }

            front = startFront;
            flash = startFlash;
            video = startVideo;
            // With pictures disabled but video allowed, the screen is forced to start in video
            // mode. When both are false, neither branch below runs and video keeps its startVideo
            // value.
            if (!hasPicture) {
                if (hasVideo) {
                    this.startVideo = true;
                }
            }

            // this.video is set here, after the front/flash/video copies above, because the
            // provider listener reads it to decide which use case to bind first.
            if (hasVideo && this.startVideo) {
                this.video = true;
                uiRecord();
            } else if (hasPicture) {
                this.video = false;
                uiPicture();
            }

            // Sizes the letterbox caps and the recorded view before first layout, using the ratio
            // option.
            adjustRatioCapHeight(this.ratio);

            // flash on/off indicator color
            if (this.flash) ((ImageView)findViewById(R.id.flash)).setColorFilter(Color.parseColor("#fada52"));
            else ((ImageView)findViewById(R.id.flash)).setColorFilter(Color.parseColor("#999999"));

            // The listener runs on the main executor, so the first bind and its view lookups
            // happen on the UI thread, with the mode and lens chosen above.
            this.cameraProviderFuture = ProcessCameraProvider.getInstance(this);
            cameraProviderFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        cameraProvider = cameraProviderFuture.get();
                        if (video) {
                            bindVideo(cameraProvider, front);
                        } else {
                            bindPreview(cameraProvider, front);
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }, ContextCompat.getMainExecutor(this));

            // Runs before the default controls are wired. Those buttons still get listeners below
            // even when defaultUi has been hidden, and an exception here skips all of that wiring.
            constructblockUiIf(jo);



            //preview gesture
            GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Taps are passed through unchanged; the preview has no tap action.
                    return super.onSingleTapUp(e);
                }

                // A fling in any direction flips the lens and keeps the mode, as the front button
                // does.
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (video) {
                        bindVideo(cameraProvider, !front);
                    } else {
                        bindPreview(cameraProvider, !front);
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

            };
            // The touch listener returns true so the preview consumes the whole gesture; the
            // detector needs every event from down to up to recognise a fling.
            GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
            findViewById(R.id.previewView).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            // uiPicture and uiRecord re-apply this visibility each time the mode changes.
            if (!hasFrontBack) {
                findViewById(R.id.front).setVisibility(View.GONE);
            } else {
                findViewById(R.id.front).setVisibility(View.VISIBLE);
            }


            // Rebinds the current mode with the other lens; the bind methods store the new value
            // in front.
            findViewById(R.id.front).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (video) {
                            bindVideo(cameraProvider, !front);
                        } else {
                            bindPreview(cameraProvider, !front);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Opens the video picker in video mode and the image picker otherwise; the result
            // arrives in onActivityResult.
            findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (video) {
                            pickVideoFromGallery();
                        } else {
                            pickFromGallery();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Switches to photo mode: the controls change first, then the photo use case is bound
            // on the same lens.
            findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        uiPicture();
                        bindPreview(cameraProvider, front);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // Switches to video mode on the same lens; the order is the reverse of the picture
            // button but ends in the same state.
            findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        bindVideo(cameraProvider, front);
                        uiRecord();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The toggle applies to the live imageCapture at once and is kept in flash for the
            // next bindPreview. In record modes the button is hidden.
            findViewById(R.id.flash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        flash = !flash;
                        if (flash) ((ImageView)findViewById(R.id.flash)).setColorFilter(Color.parseColor("#fada52"));
                        else ((ImageView)findViewById(R.id.flash)).setColorFilter(Color.parseColor("#999999"));

                        imageCapture.setFlashMode((flash ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            findViewById(R.id.take).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        captureImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Starts recording and the mm:ss timer. The saved callback in captureVideo later
            // decides whether the clip is kept.
            findViewById(R.id.record_start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        captureVideo();
                        uiRecording();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Stopping leads to onVideoSaved in captureVideo, which checks the duration and
            // switches the UI.
            findViewById(R.id.recording).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        stopVideo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        ImageCropView icv = findViewById(R.id.taken);
                        // Writes only the cropped region as a JPEG at quality 60 over the full
                        // capture at targetImagePath, then returns that path.
                        icv.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(targetImagePath));
                        finishWithImage(targetImagePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Discards the crop and returns to the live photo preview, rebinding the camera that
            // was unbound when the photo was shown.
            findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        bindPreview(cameraProvider, front);
                        uiPicture();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            findViewById(R.id.complete2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // gallery videos are resized before returning
                        if (galleryImage) {
                            showIndicator();

                            DevilCameraUtil.resizeVideo(getApplicationContext(), targetVideoPath, new DevilCameraUtil.ResizeCallback() {
                                @Override
                                public void onFinish(String videoths) {
                                    hideIndicator();
                                    if (videoths != null) {
                                        try {
                                            // The result carries the resized file path from the
                                            // callback, not targetVideoPath.
                                            JSONObject jout = new JSONObject()
                                                    .put("r", true)
                                                    .put("preview", targetPreviewPath)
                                                    .put("video", videoths);
                                            Intent intent = new Intent();
                                            intent.putExtra("result", jout.toString());
                                            setResult(DevilCamera.RESULT_COMPLETE, intent);
                                            finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } else {
                            // A camera recording is returned from targetVideoPath without
                            // resizing.
                            JSONObject jout = new JSONObject()
                                    .put("r", true)
                                    .put("preview", targetPreviewPath)
                                    .put("video", targetVideoPath);
                            Intent intent = new Intent();
                            intent.putExtra("result", jout.toString());
                            setResult(DevilCamera.RESULT_COMPLETE, intent);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Drops the recorded clip view and rebinds video capture so the user can record again.
            findViewById(R.id.cancel2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        bindVideo(cameraProvider, front);
                        uiRecord();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When blockName is present, builds that block's WildCard layer into devil_container over the
     * hidden default UI. It binds the layer to the calling screen's data and wires nodeTake to
     * capture and nodeBack to close. getString throws when nodeTake or nodeBack is absent, which
     * aborts onCreate through its catch.
     */
    public void constructblockUiIf(JSONObject jo) throws Exception {

        if (jo.has("blockName")) {
            findViewById(R.id.defaultUi).setVisibility(View.GONE);

            String blockName = jo.optString("blockName");
            String blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);
            JSONObject data = WildCardConstructor.getInstance().getBlockJson(blockId);
            // Fits the block's JSON to the screen with an offset of minus the sketch status bar
            // height.
            WildCardUtil.fitToScreen(data, -WildCardUtil.SKETCH_STATUS_BAR_HEIGHT);

            ViewGroup vg = findViewById(R.id.devil_container);
            // The callback returns false for every custom action, so this layer handles none
            // itself.
            mainWc = WildCardConstructor.constructLayer(this.getApplicationContext(), vg, data, new WildCardMeta.WildCardConstructorInstanceCallback() {
                @Override
                public boolean onInstanceCustomAction(Context context, WildCardMeta layerMeta, String type, List<String> params, View customView) {
                    return false;
                }
            });
            // Transparent so the camera preview underneath stays visible through the layer.
            mainWc.setBackgroundColor(Color.TRANSPARENT);
            // Takes correspondData from the layer tagged on the current DevilActivity's main view.
            // The current Jevil activity must be a DevilActivity whose mainWc carries a wcMeta
            // tag.
            WildCardMeta pMeta = (WildCardMeta) ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).mainWc.getTag(R.id.wcMeta);
            WildCardConstructor.applyRule(getApplicationContext(), mainWc, pMeta.correspondData);

            WildCardMeta layerMeta = (WildCardMeta) mainWc.getTag(R.id.wcMeta);

            String nodeTake = jo.getString("nodeTake");
            // Node names missing from the layer are skipped without error.
            if (layerMeta.getView(nodeTake) != null) {
                layerMeta.getView(nodeTake).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            captureImage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            String nodeBack = jo.getString("nodeBack");
            if (layerMeta.getView(nodeBack) != null) {
                layerMeta.getView(nodeBack).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }

    }

    /**
     * The parameter shadows the field of the same name; callers pass that field.
     */
    public void finishWithImage (String targetImagePath) throws Exception {
        JSONObject jout = new JSONObject().put("r", true).put("image", targetImagePath);

        if (hasGps) {
            // If the location lookup fails before values are written, lat and lng go out as 0.
            float[] gps = new float[2];
            putLastGpsLocationExif(targetImagePath, gps);
            jout.put("lat", gps[0]).put("lng", gps[1]);
        }

        Intent intent = new Intent();
        intent.putExtra("result", jout.toString());
        setResult(DevilCamera.RESULT_COMPLETE, intent);
        finish();
    }

    /**
     * Writes the last known GPS location into the image's exif and returns it in latlng.
     *
     * @param targetImagePath
     * @param latlng
     */
    protected void putLastGpsLocationExif(String targetImagePath, float[] latlng) {
        // Every failure here is only logged: an unreadable file, no permission, no enabled
        // provider or no last fix. The image is then left without GPS tags.
        try {
            ExifInterface exif = new ExifInterface(targetImagePath);
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            // Asks for the best enabled provider meeting fine accuracy and uses only its cached
            // last fix; no new fix is requested.
            Location lastLoc = manager.getLastKnownLocation(manager.getBestProvider(criteria, true));
            float latitude = (float) lastLoc.getLatitude();
            float longtitude = (float) lastLoc.getLongitude();

            latlng[0] = latitude;
            latlng[1] = longtitude;

            // exif stores unsigned values; the sign goes into the Ref tags
            float absLatitude = Math.abs(latitude);
            float absLongtitude = Math.abs(longtitude);

            // Splits decimal degrees into degrees, minutes and milliseconds-of-arc. Latitude
            // 37.5665 gives 37 degrees and 33 minutes, with a remainder of 37.5665 - 37.55 =
            // 0.0165 degrees, about 59400 thousandths of a second.
            int latitudeDegree = (int)Math.floor(absLatitude);
            int latitudeMinute = (int)Math.floor((absLatitude - latitudeDegree) * (float)60);
            int longtitudeDegree = (int)Math.floor(absLongtitude);
            int longtitudeMinute = (int)Math.floor((absLongtitude - longtitudeDegree) * (float)60);

            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
                    latitudeDegree + "/1," + latitudeMinute + "/1," + (absLatitude - (latitudeDegree + ((double)latitudeMinute / (double)60))) * ((double)3600 * 1000) + "/1000");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
                    longtitudeDegree + "/1," + longtitudeMinute + "/1," + (absLongtitude - (longtitudeDegree + ((double)longtitudeMinute / (double)60))) * ((double)3600 * 1000) + "/1000");
            // The test is strictly greater than zero, so a latitude of exactly 0 is tagged S and a
            // longitude of exactly 0 is tagged W.
            if (latitude > 0) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            } else {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
            }

            if (longtitude > 0) {
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            } else {
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
            }

            // Rewrites the JPEG at targetImagePath in place with the new tags.
            exif.saveAttributes();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the orientation sensor callbacks. The camera use cases are bound to this
        // lifecycle, so CameraX releases them.
        if (orientationEventListener != null) orientationEventListener.disable();
    }

    /** Turns the captured photo with the device; made by the first bindPreview. */
    OrientationEventListener orientationEventListener;

    /**
     * Unbinds everything, then binds an ImageCapture and a Preview for the requested lens to this
     * activity's lifecycle. The Camera returned with the preview is kept in camera. Sets video to
     * false and front to the argument, so later handlers rebind the same mode and lens.
     */
    void bindPreview(@NonNull ProcessCameraProvider cameraProvider, boolean front) {
        imageCapture = null;
        video = false;
        this.front = front;
        cameraProvider.unbindAll();
        Preview preview = new Preview.Builder()
                .build();
        this.cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(front? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK)
                .build();

        PreviewView previewView = findViewById(R.id.previewView);

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // The capture targets 16:9 and starts with the display's rotation, or rotation 0 when the
        // preview view is not attached to a display yet. After that, the orientation listener
        // updates it.
        imageCapture = new ImageCapture.Builder()
                .setFlashMode(flash ?ImageCapture.FLASH_MODE_ON:ImageCapture.FLASH_MODE_OFF)
                .setTargetRotation(previewView.getDisplay() != null ? previewView.getDisplay().getRotation() : 0)
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .build();

        cameraProvider.bindToLifecycle(this, this.cameraSelector, imageCapture);

        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview);

        // The listener reads the imageCapture field on each event, so after a rebind it targets
        // the newest use case. One listener serves every bindPreview call.
        if (orientationEventListener == null) orientationEventListener = new OrientationEventListener((Context)this) {
            @Override
            public void onOrientationChanged(int orientation) {
                int rotation;

                // Monitors orientation values to determine the target rotation value
                if (orientation >= 45 && orientation < 135) {
                    rotation = Surface.ROTATION_270;
                } else if (orientation >= 135 && orientation < 225) {
                    rotation = Surface.ROTATION_180;
                } else if (orientation >= 225 && orientation < 315) {
                    rotation = Surface.ROTATION_90;
                } else {
                    rotation = Surface.ROTATION_0;
                }

                imageCapture.setTargetRotation(rotation);
            }
        };
        // Enabled on every bindPreview and disabled only in onDestroy. In video mode it keeps
        // updating the last imageCapture.
        orientationEventListener.enable();
    }

    /**
     * Same unbind-and-rebind sequence as bindPreview, but with a VideoCapture use case. It leaves
     * imageCapture and the orientation listener untouched, and sets video to true and front to the
     * argument.
     */
    void bindVideo(@NonNull ProcessCameraProvider cameraProvider, boolean front) {
        videoCapture = null;

        video = true;
        this.front = front;
        cameraProvider.unbindAll();
        Preview preview = new Preview.Builder()
                .build();

        this.cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(front? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK)
                .build();

        PreviewView previewView = findViewById(R.id.previewView);

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        // Recording targets 4:3 at 1,500,000 bits per second, capped at a 480x640 resolution, with
        // rotation taken the same way as in bindPreview.
        videoCapture = new VideoCapture.Builder()
                .setTargetRotation(previewView.getDisplay() != null ? previewView.getDisplay().getRotation() : 0)
                .setCameraSelector(cameraSelector)
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .setBitRate(1500000)
                .setMaxResolution(new Size(480, 640))
                .build();
        cameraProvider.bindToLifecycle(this, this.cameraSelector, videoCapture);
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK fall through both branches, so the live camera stays
        // bound and the UI is unchanged.
        try {
            if (requestCode == REQUEST_GALLERY_PICTURE && resultCode == RESULT_OK) {
                Uri uri = data.getData();

                Bitmap bi = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                // The bitmap is shrunk before rotation so the rotate step works on the smaller
                // copy.
                bi = DevilUtil.resizeIfTooBig(bi);

                try(InputStream inputExif = getContentResolver().openInputStream(uri)) {
                    // ExifInterface built from an InputStream needs API 24. On older devices the
                    // picked image is shown without its EXIF rotation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ExifInterface exif = new ExifInterface(inputExif);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        bi = DevilUtil.rotate(bi, exifOrientationToDegrees(orientation));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The preview stops while the crop view is shown; cancel and back rebind it.
                cameraProvider.unbindAll();

                // galleryImage does not change the photo path; complete always saves the crop and
                // returns it.
                galleryImage = true;
                showTaken(bi);
            } else if (requestCode == REQUEST_GALLERY_VIDEO && resultCode == RESULT_OK) {
                Uri returnUri = data.getData();
                // A clip outside the allowed length has already raised an alert inside
                // checkVideoDuration. The user is returned to record mode with the camera still
                // bound.
                if (!checkVideoDuration(returnUri)) {
                    uiRecord();
                    return;
                }

                cameraProvider.unbindAll();
                // copy the picked video to targetVideoPath
                try (InputStream in = getContentResolver().openInputStream(returnUri);
                     FileOutputStream out = new FileOutputStream(targetVideoPath)) {
                    // Copies in 1 KB chunks until read returns 0 or -1, so the resize step later
                    // works on a local file.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }

                // The thumbnail is read from the picked uri, and the player is pointed at that uri
                // rather than the local copy.
                Bitmap bm = DevilCameraUtil.getPreview(this, returnUri);
                bm.compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(targetPreviewPath));

                WildCardVideoView vv = (WildCardVideoView)findViewById(R.id.recoredView);
                vv.setPreview(targetPreviewPath);
                vv.setVideoForce(returnUri.toString());

                // Marks the clip as picked so complete2 resizes the copy before returning it.
                galleryImage = true;
                uiRecorded();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the crop frame to screen width by width times ratio; a 1080-pixel screen with ratio
     * 1.5 gives 1080 by 1620.
     */
    public void showTaken(Bitmap bi) {
        uiTaken();
        ImageCropView icv = findViewById(R.id.taken);
        icv.setAspectRatio(FlexScreen.getInstance().getScreenWidth(), (int) (FlexScreen.getInstance().getScreenWidth() * this.ratio));
        icv.setImageBitmap(bi);
    }

    /**
     * Plays the record sound, then stops; the outcome is handled by onVideoSaved in captureVideo.
     */
    public void stopVideo() throws Exception {
        DevilUtil.playSound(this, R.raw.devil_camera_record);
        videoCapture.stopRecording();
    }

    public void captureVideo() throws Exception {
        // When no video use case is bound, nothing is recorded, but the caller still moves to
        // RECORDING.
        if (videoCapture == null) return;
        File videoFile = new File(targetVideoPath);
        VideoCapture.OutputFileOptions outputFileOptions = new VideoCapture.OutputFileOptions.Builder(videoFile).build();

        // Callbacks run on the main executor, so they can switch views directly.
        videoCapture.startRecording(outputFileOptions, ContextCompat.getMainExecutor(this), new VideoCapture.OnVideoSavedCallback() {
            @Override
            public void onVideoSaved(@NonNull VideoCapture.OutputFileResults outputFileResults) {
                try {
                    // checkVideoDuration treats this value as milliseconds.
                    int duration = DevilCameraUtil.getDuration(targetVideoPath);
                    if (!checkVideoDuration(duration)) {
                        uiRecord();
                        return;
                    }

                    // The camera is unbound only after the length check passes. A rejected clip
                    // returns to RECORD with capture still bound, ready for another take.
                    cameraProvider.unbindAll();

                    Bitmap bm = DevilCameraUtil.getPreview(targetVideoPath);
                    bm.compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(targetPreviewPath));

                    WildCardVideoView vv = (WildCardVideoView)findViewById(R.id.recoredView);
                    vv.setPreview(targetPreviewPath);
                    vv.setVideoForce(targetVideoPath);

                    // Marks the clip as recorded so complete2 returns it as is.
                    galleryImage = false;
                    uiRecorded();

                    android.util.Log.i("DevilCamera", "length = " + videoFile.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(int useCaseError, @NonNull String message, @Nullable Throwable cause) {
                android.util.Log.e("DevilCamera", message);

                // Shows CameraX's message in a modal alert; the UI mode is left unchanged.
                showAlert(message);
            }
        });
    }
    /**
     * Seconds elapsed in the current recording; uiRecording resets it to 0.
     */
    int tickIndex = 0;
    /**
     * Shows tickIndex as mm:ss and schedules itself again on the caption view about a second
     * later. The chain ends at the first tick after ui leaves RECORDING. For example, 75 shows
     * "01:15", and minutes are not capped, so 6000 shows "100:00".
     */
    public void tick() {
        if (ui != UI_MODE.RECORDING) return;

        TextView tv = findViewById(R.id.caption);
        int sec = tickIndex % 60;
        int min = tickIndex / 60;
        tv.setText(String.format("%02d:%02d", min, sec));

        tickIndex += 1;
        tv.postDelayed(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, 1000);
    }

    /**
     * Reads the DURATION column for the picked uri. With no row the clip is accepted, while an
     * unparseable value throws NumberFormatException into onActivityResult's catch.
     */
    public boolean checkVideoDuration(Uri uri) throws IOException {
        Cursor c = MediaStore.Video.query(getContentResolver(), uri, new String[]{MediaStore.Video.VideoColumns.DURATION});
        if (c.moveToFirst()) {
            int duration = Integer.parseInt(c.getString(0));
            return checkVideoDuration(duration);
        }
        return true;
    }
    /**
     * Both bounds are inclusive. With minSec 3 and maxSec 10, 2999 ms and 10001 ms are rejected
     * while 3000 and 10000 pass. Each rejection shows a modal alert built from the matching bound.
     */
    public boolean checkVideoDuration(int duration) {
        if (duration < minSec * 1000) {
            showAlert(String.format("%d\ucd08 \uc774\uc0c1\uc758 \ub3d9\uc601\uc0c1\uc744 \uc62c\ub824\uc8fc\uc138\uc694", minSec));
            return false;
        } else if (duration > maxSec * 1000) {
            showAlert(String.format("%d\ucd08 \ubbf8\ub9cc\uc758 \ub3d9\uc601\uc0c1\uc744 \uc62c\ub824\uc8fc\uc138\uc694", maxSec));
            return false;
        } else return true;
    }

    /**
     * Plays the shutter sound and saves the full JPEG to targetImagePath. The callback then either
     * returns it directly or prepares it for cropping.
     */
    public void captureImage() throws Exception {
        DevilUtil.playSound(this, R.raw.devil_camera_shutter);

        File targetImage = new File(targetImagePath);
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(targetImage).build();

        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                try {
                    ExifInterface exif = new ExifInterface(targetImagePath);
                    // Read before either branch; it is only used when the image is decoded for
                    // cropping.
                    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int exifDegree = exifOrientationToDegrees(exifOrientation);

                    // original returns the file exactly as CameraX saved it: no crop, no resize,
                    // no mirroring, and the camera stays bound.
                    if (original) {
                        finishWithImage(targetImagePath);
                    } else {
                        // Decoded, shrunk if too big, turned upright using the EXIF degrees, and
                        // flipped through createFlippedBitmap for the front lens, before the crop
                        // view shows it.
                        Bitmap bi = BitmapFactory.decodeFile(targetImagePath);
                        bi = DevilUtil.resizeIfTooBig(bi);
                        bi = DevilUtil.rotate(bi, exifDegree);
                        if (front) {
                            bi = DevilUtil.createFlippedBitmap(bi, true, false);
                        }

                        cameraProvider.unbindAll();
                        galleryImage = false;
                        showTaken(bi);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(@NonNull ImageCaptureException error) {
                // A failed capture is only logged; the screen stays in live preview.
                error.printStackTrace();
                android.util.Log.e("DevilCamera", error.getLocalizedMessage());
            }
        });
    }

    private void pickFromGallery(){
        // The type allows any image, and EXTRA_MIME_TYPES narrows the picker to JPEG and PNG where
        // the picker honours it.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, REQUEST_GALLERY_PICTURE);
    }

    private void pickVideoFromGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        startActivityForResult(intent, REQUEST_GALLERY_VIDEO);
    }

    /**
     * Photo mode controls. The caps are hidden so the preview fills the screen. The gallery and
     * video buttons use INVISIBLE rather than GONE so they keep their layout space.
     */
    public void uiPicture() {
        ui = UI_MODE.PICTURE;
        TextView tv = findViewById(R.id.caption);
        tv.setText("");

        findViewById(R.id.capTop).setVisibility(View.GONE);
        findViewById(R.id.capBottom).setVisibility(View.GONE);
        findViewById(R.id.recorded_layer).setVisibility(View.GONE);
        findViewById(R.id.taken_layer).setVisibility(View.GONE);
        findViewById(R.id.take).setVisibility(View.VISIBLE);
        findViewById(R.id.record_start).setVisibility(View.GONE);
        findViewById(R.id.recording).setVisibility(View.GONE);
        findViewById(R.id.front).setVisibility(hasFrontBack?View.VISIBLE:View.GONE);
        findViewById(R.id.flash).setVisibility(View.VISIBLE);
        findViewById(R.id.gallery).setVisibility(hasGallery?View.VISIBLE:View.INVISIBLE);
        findViewById(R.id.video).setVisibility(hasVideo?View.VISIBLE:View.INVISIBLE);
        findViewById(R.id.picture).setVisibility(View.GONE);
    }

    /**
     * Only swaps the result layers; the capture controls beneath keep their PICTURE settings.
     */
    public void uiTaken() {
        ui = UI_MODE.TAKEN;
        TextView tv = findViewById(R.id.caption);
        tv.setText("");

        findViewById(R.id.recorded_layer).setVisibility(View.GONE);
        findViewById(R.id.taken_layer).setVisibility(View.VISIBLE);
    }

    /**
     * Video mode. The caps letterbox the preview to the height that adjustRatioCapHeight computed,
     * and the caption shows a fixed label. The flash button is hidden because flash applies only
     * to imageCapture.
     */
    public void uiRecord() {
        ui = UI_MODE.RECORD;
        TextView tv = findViewById(R.id.caption);
        tv.setText("\ub3d9\uc601\uc0c1");

        findViewById(R.id.capTop).setVisibility(View.VISIBLE);
        findViewById(R.id.capBottom).setVisibility(View.VISIBLE);
        findViewById(R.id.recorded_layer).setVisibility(View.GONE);
        findViewById(R.id.taken_layer).setVisibility(View.GONE);
        findViewById(R.id.take).setVisibility(View.GONE);
        findViewById(R.id.record_start).setVisibility(View.VISIBLE);
        findViewById(R.id.recording).setVisibility(View.GONE);
        findViewById(R.id.front).setVisibility(hasFrontBack?View.VISIBLE:View.GONE);
        findViewById(R.id.flash).setVisibility(View.GONE);
        findViewById(R.id.gallery).setVisibility(hasGallery?View.VISIBLE:View.INVISIBLE);
        findViewById(R.id.video).setVisibility(View.GONE);
        findViewById(R.id.picture).setVisibility(hasPicture?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Hides lens, flash, gallery and mode switches so nothing can rebind during recording. ui is
     * set before tick runs, because tick stops at once in any other state.
     */
    public void uiRecording() {
        TextView tv = findViewById(R.id.caption);
        tv.setText("00:00");

        ui = UI_MODE.RECORDING;

        findViewById(R.id.capTop).setVisibility(View.VISIBLE);
        findViewById(R.id.capBottom).setVisibility(View.VISIBLE);
        findViewById(R.id.recorded_layer).setVisibility(View.GONE);
        findViewById(R.id.taken_layer).setVisibility(View.GONE);
        findViewById(R.id.take).setVisibility(View.GONE);
        findViewById(R.id.record_start).setVisibility(View.GONE);
        findViewById(R.id.recording).setVisibility(View.VISIBLE);
        findViewById(R.id.front).setVisibility(View.GONE);
        findViewById(R.id.flash).setVisibility(View.GONE);
        findViewById(R.id.gallery).setVisibility(View.INVISIBLE);
        findViewById(R.id.video).setVisibility(View.GONE);
        findViewById(R.id.picture).setVisibility(View.INVISIBLE);

        tickIndex = 0;
        tick();
    }

    /**
     * Like uiTaken, this only swaps layers, showing the recorded-video layer over the record
     * controls.
     */
    public void uiRecorded() {
        ui = UI_MODE.RECORDED;
        TextView tv = findViewById(R.id.caption);
        tv.setText("");

        findViewById(R.id.recorded_layer).setVisibility(View.VISIBLE);
        findViewById(R.id.taken_layer).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * The alert cannot be cancelled by tapping outside; only OK closes it, and the OK button does
     * nothing more.
     */
    public void showAlert(String message) {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    @Override
    public void onBackPressed() {
        // Back leaves a photo result for the live preview and a video result for record mode. In
        // every other state, including RECORDING, it finishes with RESULT_CANCEL and an empty JSON
        // object.
        if (ui == UI_MODE.TAKEN) {
            uiPicture();
            bindPreview(cameraProvider, front);
        } else if (ui == UI_MODE.RECORDED) {
            uiRecord();
            bindVideo(cameraProvider, front);
        } else {
            Intent intent = new Intent();
            intent.putExtra("result", new JSONObject().toString());
            setResult(DevilCamera.RESULT_CANCEL, intent);
            finish();
        }
    }

    /**
     * The preview area is screen width times ratio, and the rest is split between the two caps. A
     * 1080 by 2340 screen with ratio 1 gives a 1080 preview and 630-pixel caps. recoredView gets
     * the preview height so the recorded clip lines up with the live frame.
     */
    public void adjustRatioCapHeight(float ratio) {
        int sh = FlexScreen.getInstance().getScreenHeight();
        int ph = (int) (FlexScreen.getInstance().getScreenWidth() * ratio);
        int ch = (sh - ph) / 2;

        findViewById(R.id.capTop).getLayoutParams().height = ch;
        findViewById(R.id.capBottom).getLayoutParams().height = ch;
        findViewById(R.id.recoredView).getLayoutParams().height = ph;
    }

    public void showIndicator() {
        try {
            if (dialog == null) {
                dialog = new DevilLoadingDialog(this);
                dialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the loading indicator.
     */
    public void hideIndicator() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                // Clearing the field lets the next showIndicator create a fresh dialog.
                dialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps only the three plain rotations to degrees. Normal, undefined, mirrored and transposed
     * orientations all give 0, so those images are not turned.
     */
    public int exifOrientationToDegrees(int exifOrientation) {
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

}
