/*
 * Launches the sample project from the stubs folder and checks that the first screen opens as
 * MyDevilActivity and shows the text bound to its "title" layer.
 */
package kr.co.ralnodor.template;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheFirstScreenWithItsBoundText() {
        Host host = new Host();
        // The sample project is read from stubs/projects, not from the test resources used by the
        // other tests.
        Activity screen = host.launch(new File("stubs/projects"), "sample");
        assertEquals(MyDevilActivity.class, screen.getClass());
        WildCardFrameLayout title = (WildCardFrameLayout) host.layer("title");
        // The text sits in the first child of the title layer.
        assertEquals("Hello from the sample project", ((TextView) title.getChildAt(0)).getText().toString());
    }
}
