/*
 * Downloads the image named by the "url" in the intent's "param" JSON, lets the user crop and
 * rotate it, and returns the outcome as a JSON string in the "result" extra. onCreate starts the
 * download and shows the image when it arrives. It also wires three buttons: rotate turns the
 * image 90 degrees, cancel returns {"r": false}, and complete measures the crop, saves an
 * 800-pixel-wide JPEG and returns its geometry and path. Both outcomes finish with
 * DEVIL_RESULT_COMPLETE, so callers tell them apart by "r".
 */
package kr.co.ralnodor.devil.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.canhub.cropper.CropImageView;

import java.io.FileOutputStream;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

public class DevilImageEditActivity extends DevilBaseActivity {
    public static final int DEVIL_REQUEST_IMAGE_EDIT = 927362;
    public static final int DEVIL_RESULT_COMPLETE = 3923516;

    CropImageView cropImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            JSONObject param = new JSONObject(getIntent().getStringExtra("param"));
            setContentView(R.layout.devil_sdk_image_edit_activity);
            cropImageView = findViewById(R.id.cropImageView);

            String url = param.optString("url");

            showIndicator();
            DevilUtil.download(this, url, null, false, new DevilUtil.DownloadCallback() {
                @Override
                public void complete(boolean state, String err, Uri uri, String fileName) {
                    hideIndicator();
                    // A failed download is answered as a cancel: there is no image to edit.
                    if (!state) {
                        // performClick reuses the cancel handler registered below, so the caller
                        // receives the same {"r": false} result as a user cancel.
                        findViewById(R.id.cancel).performClick();
                        return;
                    }
                    cropImageView.setImageUriAsync(uri);
                }
            });

            findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The corner pairs at indices 0-1, 2-3 and 4-5 are read as three consecutive
                    // crop corners. The distance from the first to the second becomes the width,
                    // and from the second to the third the height.
                    float[] points = cropImageView.getCropPoints();
                    float rotate = cropImageView.getRotatedDegrees();
                    float imageWidth = cropImageView.getWholeImageRect().width();
                    float imageHeight = cropImageView.getWholeImageRect().height();

                    try {
                        float p1x = points[0];
                        float p1y = points[1];
                        float p2x = points[2];
                        float p2y = points[3];
                        float p4x = points[4];
                        float p4y = points[5];

                        float rotateStartX = p1x;
                        float rotateStartY = p1y;

                        // Only a positive rotation remaps the start corner, and transPoint handles
                        // only 90, 180 and 270.
                        if(rotate > 0) {
                            float[] trans = transPoint(p1x, p1y, imageWidth, imageHeight, rotate);
                            rotateStartX = trans[0];
                            rotateStartY = trans[1];
                        }


                        float widthCrop = distance(p1x, p1y, p2x, p2y);
                        float heightCrop = distance(p2x, p2y, p4x, p4y);


                        JSONObject result = new JSONObject();
                        result.put("r", true);
                        result.put("x", rotateStartX);
                        result.put("y", rotateStartY);
                        result.put("w", widthCrop);
                        result.put("h", heightCrop);
                        result.put("degree", rotate);

                        // Width is fixed at 800 and the height keeps the crop's ratio, so a 400 by
                        // 300 crop is saved as 800 by 600.
                        Bitmap croped = cropImageView.getCroppedImage(800, (int) (heightCrop * 800 / widthCrop));

                        // Each save gets a new name from the current time in the app's own
                        // pictures directory, and the file stays there after its path is returned.
                        String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES) +"/temp" + System.currentTimeMillis() +".jpg";
                        // If the write fails, try-with-resources still closes the stream, and the
                        // exception reaches the catch below. The activity then stays open with no
                        // result set.
                        try (FileOutputStream out = new FileOutputStream(path)) {
                            croped.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }
                        result.put("path", path);


                        Intent data = new Intent();
                        data.putExtra("result", result.toString());

                        DebugView.log(DebugView.TYPE.EDIT_IMAGE, "DevilImageEdit", result);

                        setResult(DEVIL_RESULT_COMPLETE, data);
                        finish();
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }

                }
            });

            findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cropImageView.rotateImage(90);
                }
            });

            findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("r", false);

                        Intent data = new Intent();
                        data.putExtra("result", result.toString());
                        setResult(DEVIL_RESULT_COMPLETE, data);
                        finish();
                    } catch(Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } catch (Exception e) {
            // The "param" JSON is parsed before setContentView, so a missing or malformed value
            // lands here with no layout shown.
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Straight-line distance between two points, used for the crop's width and height.
     */
    float distance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x*x + y*y);
    }

    /**
     * Maps a point into the coordinates of the image turned by degree. With width 400 and height
     * 300, the point (10, 20) at 90 degrees becomes (280, 10). Any other degree leaves both values
     * at zero.
     */
    float[] transPoint(float x, float y, float width, float height, float degree) {
        float[] result = new float[2];
        if(degree == 0) {
            result[0] = x;
            result[1] = y;
        } else if(degree == 90) {
            result[0] = height - y;
            result[1] = x;
        } else if(degree == 180) {
            result[0] = width - x;
            result[1] = height - y;
        } else if(degree == 270) {
            result[0] = y;
            result[1] = width - x;
        }
        return result;
    }


}
