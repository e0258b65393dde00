/*
 * Checks DevilPdf's page count and page-to-image conversion through a DeviceScreen fixture, with
 * Android's PDF engine replaced by a shadow that only reads page sizes. The fixture taps a button
 * and waits for the nth answer of a named callback. The shadow's open counter, raised on create
 * and lowered on destroy, proves each document is closed. Native graphics mode gives real bitmaps,
 * so the written PNG files can be decoded and measured.
 */
package kr.co.ralnodor.devil.core.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.mozilla.javascript.NativeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.ralnodor.devil.DeviceScreen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DevilPdfTest.PdfEngine.class)
public class DevilPdfTest {

    /** PdfRenderer's engine (native, not here): takes each page's MediaBox size from the file and draws nothing. */
    @Implements(value = PdfProcessor.class, isInAndroidSdk = false)
    public static class PdfEngine {
        /**
         * Matches a /Type /Page object but not /Pages, then, before the next >, a MediaBox
         * starting at 0 0, capturing width and height; for /Type /Page /MediaBox [0 0 612 792] it
         * yields 612 and 792.
         */
        static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b(?!s)[^>]*?/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)\\s*\\]");
        /**
         * Counts the documents open right now across all instances; it is static, so the test
         * resets it first.
         */
        static int open;
        final List<int[]> pages = new ArrayList<>();

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            // ISO-8859-1 maps every byte to one char, so binary parts cannot break the decoding
            // and the pattern sees the raw bytes.
            String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            Matcher page = PAGE.matcher(text);
            // Pages are recorded in file order, and a file with no match reports zero pages.
            while (page.find()) {
                pages.add(new int[]{Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
            }
            open++;
        }

        @Implementation protected int getNumPages() { return pages.size(); }
        @Implementation protected int getPageWidth(int index) { return pages.get(index)[0]; }
        @Implementation protected int getPageHeight(int index) { return pages.get(index)[1]; }
        @Implementation protected void retainPage(int index) { }
        @Implementation protected void releasePage(int index) { }
        /**
         * Drawing is skipped, so page images keep whatever the bitmap held and only their size is
         * tested.
         */
        @Implementation protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean printing) { }
        @Implementation protected void ensurePdfDestroyed() { open--; }
    }

    @Test
    public void infoCountsPagesAndToImageWritesEachPage() throws Exception {
        PdfEngine.open = 0;
        DeviceScreen s = new DeviceScreen();
        s.tap("pdf_info");
        // pdf_info answers twice: first for a file that is not a PDF, then for a two-page one.
        JSONObject notPdf = s.await("pdfInfo", 1);
        assertEquals(false, notPdf.getBoolean("r"));
        assertEquals("not pdf file", notPdf.getString("msg"));
        JSONObject info = s.await("pdfInfo", 2);
        assertEquals(2, info.getInt("pageCount"));

        s.tap("pdf_image");
        JSONObject images = s.await("pdfImage", 1);
        assertEquals(true, images.getBoolean("r"));
        JSONArray list = images.getJSONArray("image_list");
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++) {
            File file = new File(list.getJSONObject(i).getString("image"));
            // Named .png, written as PNG.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(file.toPath()), 4));
            Bitmap page = BitmapFactory.decodeFile(file.getPath());
            assertEquals(306, page.getWidth());
            assertEquals(396, page.getHeight());
        }
        // Both documents were closed again.
        assertEquals(0, PdfEngine.open);

        // A file that can't be opened is answered too.
        JSONObject[] missing = new JSONObject[2];
        // Called directly with a path that does not exist, and the wait below allows for answers
        // that come later.
        DevilPdf.getInfo(new File("target/missing.pdf").getAbsolutePath(), o -> missing[0] = o);
        // An empty NativeObject passes no options.
        DevilPdf.pdfToImage(s.activity, new File("target/missing.pdf").getAbsolutePath(), new NativeObject(), o -> missing[1] = o);
        s.host.idleUntil(() -> missing[0] != null && missing[1] != null);
        assertEquals(false, missing[0].getBoolean("r"));
        assertEquals(false, missing[1].getBoolean("r"));
    }
}
