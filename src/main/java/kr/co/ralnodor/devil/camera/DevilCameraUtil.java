/*
 * Static media helpers for the camera and gallery screens. They read a video's duration, resolve a
 * content URI to a file path through the media store, grab an early video frame as a bitmap or as
 * a JPEG file, and produce smaller copies of images and videos. The two resize methods are
 * asynchronous and report through ResizeCallback with the output path, or null on failure.
 * resizeImage works on a new thread and posts its result to the main looper, while resizeVideo
 * hands the work to the LightCompressor library. Output files get unique names from the current
 * time in milliseconds.
 */
package kr.co.ralnodor.devil.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

import java.io.FileOutputStream;

import kr.co.ralnodor.devil.core.DevilUtil;

public class DevilCameraUtil
{

    /**
     * Returns the video length in milliseconds, as METADATA_KEY_DURATION reports it, narrowed to
     * int; for example, a 12.5 second clip yields 12500. The source is given as a file path
     * string.
     */
    public static int getDuration(String targetFile)
    {
        MediaMetadataRetriever local = new MediaMetadataRetriever();
        local.setDataSource(targetFile);
        long duration = Long.parseLong(local.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        int width = Integer.valueOf(local.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.valueOf(local.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        try
        {
            local.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return (int) duration;
    }

    /**
     * Reads the MediaStore DATA column for the URI and returns the first row's value. The cursor
     * is closed in the finally block whether the lookup returns or throws, and exceptions from the
     * query itself reach the caller.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri)
    {
        Cursor cursor = null;
        try
        {
            String[] proj =
                    { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Saves the frame from getPreview as a JPEG at quality 60 in the app's external Movies
     * directory and returns that path. Any failure, including getPreview returning null so that
     * compress throws, ends in the catch and yields null instead of a path.
     */
    public static String getPreviewPath(Context context, Uri selectedImage)
    {
        try
        {
            Bitmap bitmap = getPreview(context, selectedImage);
            String previewPath = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)+"/preview"+System.currentTimeMillis()+".jpg";
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(previewPath));
            return previewPath;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a frame at or near 200 microseconds into the video at the URI, so effectively its
     * opening frame, or null if the source can't be read. The retriever is released in finally on
     * both the success and the failure path.
     */
    public static Bitmap getPreview(Context context, Uri selectedImage)
    {
        Bitmap bitmap = null;
        MediaMetadataRetriever metaRetriever = null;
        try
        {
            metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(context, selectedImage);
            bitmap = metaRetriever.getFrameAtTime(200);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (metaRetriever != null)
            {
                try
                {
                    metaRetriever.release();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Same as the URI overload, but reads the video from a file path.
     */
    public static Bitmap getPreview(String path)
    {
        Bitmap bitmap = null;
        MediaMetadataRetriever metaRetriever = null;
        try
        {
            metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(path);
            bitmap = metaRetriever.getFrameAtTime(200);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (metaRetriever != null)
            {
                try
                {
                    metaRetriever.release();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public static void resizeAndMerge(final Context context, final String[] videoList, final Size outputSize, final ResizeCallback callback)
    {

    }

    /**
     * Runs on a new thread. It resolves the path with DevilUtil.uriToPath, decodes it, corrects
     * orientation, applies DevilUtil.resizeIfTooBig, then writes a quality-60 JPEG named
     * image_<millis>.jpg in the external Pictures directory. The callback runs on the main thread,
     * with the new path or, after any exception, with null.
     */
    public static void resizeImage(final Context context, final String path, final ResizeCallback callback)
    {
        Thread task = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String photoPath = DevilUtil.uriToPath(context, path);
                    Bitmap srcBmp = BitmapFactory.decodeFile(photoPath);
                    srcBmp = DevilUtil.modifyOrientation(srcBmp, photoPath);
                    Bitmap bmp = DevilUtil.resizeIfTooBig(srcBmp);
                    String resultPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/image_" + System.currentTimeMillis() + ".jpg";
                    bmp.compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(resultPath));
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onFinish(resultPath);
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onFinish(null);
                        }
                    });
                }
            }
        });
        task.start();
    }

    public static void resizeVideo(final Context context, String source, final ResizeCallback callback)
    {
        // Output goes to the app cache directory, which the system may clear; the name uses the
        // current millisecond.
        final String targetVideoPath = context.getCacheDir() + "/temp" + System.currentTimeMillis() + ".mp4";
        // The source is passed both as a parsed Uri and as the raw string, with VideoQuality.HIGH
        // and both trailing flags false. Only success and failure reach the callback; start,
        // progress and cancel do nothing here.
        VideoCompressor.start(context, Uri.parse(source), source, targetVideoPath, new CompressionListener()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onSuccess()
            {
                try
                {
                    callback.onFinish(targetVideoPath);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String failureMessage)
            {
                // Failure is reported as a null path, the same signal resizeImage uses.
                callback.onFinish(null);
            }

            @Override
            public void onProgress(float progressPercent)
            {

            }

            @Override
            public void onCancelled()
            {
            }


        }, VideoQuality.HIGH, false, false);
    }

    /**
     * Single result channel for both resize methods: the argument is the output file path of an
     * image or a video, or null when the work failed.
     */
    public interface ResizeCallback
    {
        void onFinish(String resultVideo);
    }
}
