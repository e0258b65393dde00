/*
 * Checks the text layers of e3_text: static and bound text, text translated through Lang,
 * highlight spans, word wrap, text without a spec, and the toast on a back press. Assets are added
 * and Lang.init runs before launch, so translations from lang.json are available when the layers
 * are built.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import kr.co.ralnodor.lang.Lang;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TextTest {

    @Test
    public void textLayersShowStaticBoundAndTranslatedText() throws Exception {
        Screens.addAssets();
        Lang.init(RuntimeEnvironment.getApplication());
        Host host = Screens.launch("e3_text");
        assertEquals("Hello", Screens.text(host, "static"));
        assertEquals(18f, Screens.textView(host.layer("static")).getTextSize(), 0.01f);
        assertEquals("Kim", Screens.text(host, "bound"));
        assertEquals("Good morning in English", Screens.text(host, "morning"));
        assertEquals("Thanks from lang.json", Screens.text(host, "thanks"));
    }

    @Test
    public void wordWrapHighlightTextWithoutSpecAndTheExitMessage() {
        Host host = Screens.launch("e3_text");
        TextView highlight = Screens.textView(host.layer("highlight"));
        // The highlighted text contains zero-width spaces, yet exactly one TextAppearanceSpan
        // covers ABc once they are removed. The wrapped layer's text is compared without removing
        // them, so it must contain none.
        assertTrue(highlight.getText().toString().contains("\u200B"));
        Spanned spanned = (Spanned) highlight.getText();
        TextAppearanceSpan[] spans = spanned.getSpans(0, spanned.length(), TextAppearanceSpan.class);
        assertEquals(1, spans.length);
        assertEquals("ABc", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString().replace("\u200B", ""));
        assertEquals("xxABcyy", Screens.textView(host.layer("wrapped")).getText().toString());
        assertEquals("plain", Screens.text(host, "plain"));
        // A single back press on the first screen shows the exit toast.
        host.current().onBackPressed();
        assertEquals("Press the back button again to exit", ShadowToast.getTextOfLatestToast());
    }
}
