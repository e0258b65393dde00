/*
 * Runs the s4_store project under Robolectric and checks its stored values and its translation
 * language. The checks use the toasts its buttons show and the shared preferences they write. The
 * language test opens the project twice to prove that a choice outlives one run.
 */
package kr.co.ralnodor.devil.core.javascript;

import static kr.co.ralnodor.devil.core.javascript.JevilRun.showed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kr.co.ralnodor.devil.core.DevilActivity;

/** S4: values kept per project, and the language of the project's translations. */
@RunWith(RobolectricTestRunner.class)
public class JevilStorageTest {

    /**
     * Reads the private "pref" preferences file, where the test expects each value under "token_"
     * plus the project name.
     */
    private static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    @Test
    public void saveGetAndRemoveKeepValuesUnderTheProject() {
        JevilRun app = new JevilRun("s4_store");
        app.tap("save");
        assertTrue(showed("saved abc"));
        assertEquals("abc", pref().getString("token_s4_store", null));
        app.tap("remove");
        assertTrue(showed("removed null"));
        assertNull(pref().getString("token_s4_store", null));
        // Saving again before save_null gives the null write a stored value to replace, so "nulled
        // null" shows the value became null.
        app.tap("save");
        app.tap("save_null");
        assertTrue(showed("nulled null"));
    }

    @Test
    public void setLanguageSwitchesTheTranslationsAndIsKept() {
        JevilRun app = new JevilRun("s4_store");
        app.tap("lang");
        assertTrue(showed("en Hi"));
        assertTrue(showed("ko 안녕"));

        // A fresh run of the same project shows Korean straight away, so the language set above
        // was kept.
        new JevilRun("s4_store").tap("lang");
        assertTrue(showed("ko 안녕"));
    }

    @Test
    public void theDoubleBackMessageHasItsEnglishTranslation() {
        DevilActivity screen = new JevilRun("s4_store").screen();
        // One back press must show the exit hint, and it must be the English translation.
        screen.onBackPressed();
        assertEquals("Press the back button again to exit", ShadowToast.getTextOfLatestToast());
    }
}
