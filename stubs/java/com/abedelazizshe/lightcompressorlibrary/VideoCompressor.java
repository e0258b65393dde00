// Stand-in for LightCompressor's VideoCompressor (library not served here): no codec; writes the source video unchanged to the destination and reports it.
package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompressor {
    /**
     * Copies the video on a worker thread, from srcPath when that file exists, else from srcUri,
     * and calls the listener on the main thread. Quality, bit rate check and resolution have no
     * effect, as nothing is re-encoded.
     */
    public static void start(Context context, Uri srcUri, String srcPath, String destPath, CompressionListener listener,
                             VideoQuality quality, boolean isMinBitRateEnabled, boolean keepOriginalResolution) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStart);
        new Thread(() -> {
            File source = srcPath == null ? null : new File(srcPath);
            try (InputStream in = source != null && source.isFile() ? new FileInputStream(source)
                    : context.getContentResolver().openInputStream(srcUri);
                 OutputStream out = new FileOutputStream(destPath)) {
                if (in == null) throw new FileNotFoundException(String.valueOf(srcUri));
                long total = source != null && source.isFile() ? source.length() : in.available();
                long done = 0;
                int reported = -1;
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                    if (percent != reported) main.post(() -> listener.onProgress(percent));
                    reported = percent;
                }
                main.post(listener::onSuccess);
            } catch (Exception e) {
                main.post(() -> listener.onFailure(String.valueOf(e.getMessage())));
            }
        }).start();
    }
}
