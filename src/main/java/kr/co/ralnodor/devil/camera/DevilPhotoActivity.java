package kr.co.ralnodor.devil.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilUtil;

import org.json.JSONObject;

public class DevilPhotoActivity extends DevilBaseActivity implements WildCardMeta.WildCardConstructorInstanceCallback {

    ImageView imageView;
    /**
     * URL most recently requested for display. It starts null, so the first gallery URL always
     * loads.
     */
    String currentUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.devil_photo_activity);

        imageView = findViewById(R.id.image);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        try {

            findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            String param = getIntent().getStringExtra("param");

            if(param != null) {
                JSONObject payload = new JSONObject(param);
                String url = payload.optString("url");

                if(url != null && url.startsWith("gallery://")) {
                    if(!url.equals(currentUrl)) {
                        // The view is cleared first so no earlier picture shows while the new file
                        // decodes.
                        imageView.setImageBitmap(null);
                        currentUrl = url;

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String path = url.replace("gallery://", "");

                                File file = new File(path);

                                // A missing file leaves the view empty.
                                if (file.exists()) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // A sample size of 4 decodes a quarter of the width and
                                    // height, so a 4000 by 3000 photo becomes 1000 by 750.
                                    options.inSampleSize = 4;
                                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);

                                    bitmap = DevilUtil.modifyOrientation(bitmap, path);


                                    Bitmap bb = bitmap;

                                    String thisUrl = url;

                                    Handler mHandler = new Handler(Looper.getMainLooper());
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The bitmap is shown only if no other URL was
                                            // requested while the file decoded.
                                            if(thisUrl.equals(currentUrl))
                                                imageView.setImageBitmap(bb);
                                        }
                                    });

                                }
                            }
                        });
                        thread.start();
                    }
                } else {
                    WildCardConstructor.networkImageLoader.onLoad(null, imageView, url, false);
                    imageView.setTag(R.id.wcVpPosition, url);
                }
            }


       } catch (Exception e) {
            // A malformed "param" string is only logged, and the close button set above still
            // works.
            e.printStackTrace();
        }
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
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onInstanceCustomAction(Context context, WildCardMeta meta, String action, List<String> payload, View v) {
        // No custom action is handled here, so false is returned for every one.
        return false;
    }
}
