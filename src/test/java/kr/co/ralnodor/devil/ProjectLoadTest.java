/*
 * Covers the ways WildCardConstructor gets a project: from the app's assets, from a deploy host
 * with a copy kept in last.json, and through a preview layer that switches the default project.
 * Each test first launches e1_online through Screens.launch, so a screen is open when the target
 * project's first screen is opened.
 */
package kr.co.ralnodor.devil;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class ProjectLoadTest {

    @Test
    public void projectFromTheAppsAssetsOpens() throws Exception {
        Host host = Screens.launch("e1_online");
        // The assets must be added before initWithLocal reads e1_local from them.
        Screens.addAssets();
        WildCardConstructor.getInstance("e1_local").initWithLocal(RuntimeEnvironment.getApplication(), "e1_local");
        Screens.open(host, WildCardConstructor.getInstance().getFirstScreenId());
        assertEquals("Local", Screens.text(host, "title"));
    }

    @Test
    public void deployedProjectIsKeptAndServesWhenTheDownloadFails() throws Exception {
        Host host = Screens.launch("e1_online");
        Application app = RuntimeEnvironment.getApplication();
        // deployHost points at the test console serving Screens.PROJECTS, and last.json is deleted
        // so the first load has no kept copy.
        WildCardConstructor.deployHost = Host.console(Screens.PROJECTS).host();
        File last = new File(app.getDataDir(), "last.json");
        last.delete();
        List<Boolean> results = new ArrayList<>();
        WildCardConstructor constructor = WildCardConstructor.getInstance("e1_deploy");
        // Each call waits for its own callback before the next. The first request for 8, with no
        // kept file, reports false. Then 7 reports true and leaves last.json, whose title is
        // edited. The next request for 8 reports true, and the screen shows the edited title, so
        // it was served from last.json.
        constructor.initWithOnLine(app, "e1_deploy", "8", results::add);
        host.idleUntil(() -> results.size() == 1);
        constructor.initWithOnLine(app, "e1_deploy", "7", results::add);
        host.idleUntil(() -> results.size() == 2);
        Files.writeString(last.toPath(), Files.readString(last.toPath()).replace("Deployed", "Kept copy"));
        constructor.initWithOnLine(app, "e1_deploy", "8", results::add);
        host.idleUntil(() -> results.size() == 3);
        assertEquals(asList(false, true, true), results);
        Screens.open(host, constructor.getFirstScreenId());
        assertEquals("Kept copy", Screens.text(host, "title"));
    }

    @Test
    public void previewProjectLoadsAnotherProjectAndOpensItsFirstScreen() {
        Host host = Screens.launch("e1_online");
        // The wait is on the shown title, because the other project loads and opens after the
        // click returns.
        host.layer("preview").performClick();
        host.idleUntil(() -> "Other project".equals(Screens.text(host, "title")));
        assertEquals("e1_other", WildCardConstructor.getDefaultProjectId());
    }
}
