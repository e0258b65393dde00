/*
 * Checks the paint screen of the k9_paint project through a whole cycle. A finger drag draws,
 * "check" reports whether the canvas is empty, "save" writes a PNG whose size is read back, and
 * "clear" wipes the drawing. Strokes are counted by drawing the view onto a canvas that counts
 * drawPath calls, and the status text is read after each click.
 */
package kr.co.ralnodor.devil.market.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import kr.co.ralnodor.devil.market.Finger;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DevilPaintMarketComponentTest {
    Host host;

    String status() {
        // Zero-width spaces are removed before the text is compared.
        return ((TextView) ((ViewGroup) host.layer("status")).getChildAt(0)).getText().toString().replace("\u200B", "");
    }

    void click(String layer) {
        host.layer(layer).performClick();
        host.pump();
    }

    /** How many strokes the paint view shows. */
    static int strokes(View paint) {
        // A one-element array, so the anonymous Canvas below can change the count.
        int[] count = {0};
        // Each drawPath call counts as one stroke, so a stroke drawn as several paths would be
        // counted more than once.
        paint.draw(new Canvas(Bitmap.createBitmap(paint.getWidth(), paint.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint p) {
                count[0]++;
            }
        });
        return count[0];
    }

    @Test
    public void aFingerDrawsTheDrawingIsSavedAsAPngAndCleared() {
        host = new Host();
        host.launch(new File("src/test/resources/projects"), "k9_paint");
        View paint = ((ViewGroup) host.layer("paint")).getChildAt(0);
        click("check");
        assertEquals("empty true", status());

        float[] from = Finger.on(paint, 40, 40), to = Finger.on(paint, 200, 120);
        // The drag runs from (40,40) to (200,120) in the paint view, and it should leave exactly
        // one stroke.
        new Finger(host.current()).down(from).move(from, to, 6, 20).up(to);
        host.pump();
        assertEquals(1, strokes(paint));
        click("check");
        assertEquals("empty false", status());

        click("save");
        // The save status has the form "<saved> <path>", for example "true /…/x.png".
        String[] saved = status().split(" ");
        assertEquals("true", saved[0]);
        assertTrue(saved[1].endsWith(".png"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the PNG's width and height, without decoding its pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[1], size);
        // The saved image has the view's exact size.
        assertEquals(paint.getWidth(), size.outWidth);
        assertEquals(paint.getHeight(), size.outHeight);

        click("clear");
        assertEquals(0, strokes(paint));
        click("check");
        assertEquals("empty true", status());
    }
}
