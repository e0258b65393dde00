/*
 * Reads PDF files with Android's PdfRenderer on a new background thread and reports back through
 * DevilPdfCallback with a JSONObject whose "r" flag tells success. getInfo only counts pages,
 * while pdfToImage renders every page to a PNG in the app's files directory and lists the paths.
 * Results, including failures routed through failed, are posted to the main looper, so the
 * callbacks run on the UI thread. When an exception cuts a job short, closeQuietly releases the
 * file descriptor.
 */
package kr.co.ralnodor.devil.core.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * pdf관련 컨트롤
 */
public class DevilPdf {
    /**
     * Answers with r, file and pageCount, where pageCount is read from the renderer and the
     * renderer is closed at once.
     */
    public static void getInfo(final String pdfPath, final DevilPdfCallback callback) {
        try {
            // The suffix check is case-sensitive and has no dot, so "a.PDF" is refused while
            // "notpdf" passes. A refusal is answered at once on the calling thread instead of
            // being posted.
            if(!pdfPath.endsWith("pdf")) {
                callback.onComplete(new JSONObject().put("r", false).put("msg", "not pdf file"));
                return;
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                ParcelFileDescriptor fileDescriptor = null;
                try {
                    fileDescriptor = ParcelFileDescriptor.open(
                            new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer renderer = new PdfRenderer(fileDescriptor);
                    final int pageCount = renderer.getPageCount();
                    renderer.close();

                    // An exception thrown by the callback itself goes to the exception handler
                    // here, not to failed, so the callback is not called a second time.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onComplete(new JSONObject().put("r", true).put("file", pdfPath).put("pageCount", pageCount));
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    // The error goes to the exception handler, and the callback gets r=false.
                    // Closing the renderer closed the file already; otherwise it is closed here.
                    closeQuietly(fileDescriptor);
                    failed(e, callback);
                }
            }
        }).start();
    }

    /**
     * Renders pages in order and answers once with r, file, pageCount and image_list, which holds
     * one {"image": path} per page. Files are named pdftopng0.png, pdftopng1.png and so on in
     * getFilesDir, so each call overwrites the images of an earlier call at the same indexes.
     */
    public static void pdfToImage(Context context, final String pdfPath, final NativeObject param, final DevilPdfCallback callback) {
         new Thread(new Runnable() {

             @Override
             public void run() {
                ParcelFileDescriptor fileDescriptor = null;
                try {
                    // The width option defaults to 0 and is held as a float, so the scale below is
                    // a float division rather than an integer one.
                    float showWidth = JevilUtil.getInt(param, "width", 0);

                    fileDescriptor = ParcelFileDescriptor.open(
                            new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer renderer = new PdfRenderer(fileDescriptor);
                    final int pageCount = renderer.getPageCount();

                    JSONArray ar = new JSONArray();
                    final JSONObject re = new JSONObject().put("r", true).put("file", pdfPath).put("image_list", ar).put("pageCount", pageCount);

                    for(int i = 0; i < pageCount; i++) {
                        PdfRenderer.Page page = renderer.openPage(i);

                        float realHeight = page.getHeight();
                        float realWidth = page.getWidth();

                        int width;
                        int height;

                        // With a width, the page keeps its aspect ratio: a 612 by 792 page with
                        // width 306 gives a scale of 0.5 and a 306 by 396 bitmap. Without one, the
                        // bitmap takes the page size that PdfRenderer reports, in points.
                        if(showWidth > 0) {
                            width = (int)showWidth;
                            height = (int)(realHeight * (showWidth / realWidth));
                        } else {
                            width = (int)realWidth;
                            height = (int)realHeight;
                        }

                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        // The bitmap is filled white first because PdfRenderer draws only the page
                        // content, which would otherwise leave a transparent background in the
                        // PNG.
                        canvas.drawColor(Color.WHITE);
                        canvas.drawBitmap(bitmap, 0, 0, null);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                        page.close();

                        String realFileName = context.getFilesDir() + "/pdftopng" + (i) + ".png";
                        File file = new File(realFileName);

                        // The path is listed before the write, so a page whose write fails still
                        // appears in image_list. That failure only flips r to false, and the loop
                        // goes on with the next page.
                        ar.put(new JSONObject().put("image", realFileName));

                        if(file.exists()) {
                            file.delete();  /// 기존 파일이 있으면 삭제
                        }

                        try {
                            FileOutputStream os = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                            os.flush();
                            os.close();
                        } catch (Exception e) {
                            re.put("r", false);
                        }
                    }

                    renderer.close();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onComplete(re);
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    closeQuietly(fileDescriptor);
                    failed(e, callback);
                }
            }
        }).start();
    }

    /**
     * Null-safe, so it can run from a catch block reached before the descriptor was opened; a
     * failure while closing is only printed.
     */
    static void closeQuietly(ParcelFileDescriptor fileDescriptor) {
        try {
            if (fileDescriptor != null) fileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Hands e to the exception handler and answers the callback with r=false, on the main thread. */
    static void failed(Exception e, DevilPdfCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DevilExceptionHandler.handle(e);
                try {
                    callback.onComplete(new JSONObject().put("r", false).put("msg", e.toString()));
                } catch (Exception ex) {
                    DevilExceptionHandler.handle(ex);
                }
            }
        });
    }

    /**
     * Receives the result of getInfo and pdfToImage; on failure o holds r=false and msg.
     */
    public interface DevilPdfCallback {
        void onComplete(JSONObject o);
    }
}
