/*
 * Exercises the file and URL calls of the "s8_file" project. Most tests tap a layer through
 * startedBy and inspect the Intent the script asked to start, which Robolectric records instead of
 * launching. Chooser intents are unwrapped through EXTRA_INTENT. Content URIs are read back
 * through the app's ContentResolver with read, which shows that the file behind them exists and is
 * served. The @Before step runs ahead of each test, so every test resolves FileProvider folders
 * from its own run.
 */
package kr.co.ralnodor.devil.core.javascript;

import static kr.co.ralnodor.devil.core.javascript.JevilRun.showed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** S8: sharing, opening, downloading and choosing files, and parsing URLs, from the screen's scripts. */
@RunWith(RobolectricTestRunner.class)
public class JevilFileTest {

    /** FileProvider keeps the folders of the first test that used it; each test has its own. */
    @Before
    public void forgetTheFoldersOfEarlierTests() {
        // The cache is a private static field, reached by reflection; the type hint lets clear be
        // called on it as a Map.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static String read(Uri uri) throws Exception {
        // The stream is closed by try-with-resources, and the whole content is decoded as UTF-8.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void shareAndOutHandTheTextAndTheUrlToOtherApps() throws Exception {
        JevilRun app = new JevilRun("s8_file");
        Intent chooser = app.startedBy("share");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser only wraps the real request, which sits in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));

        Intent view = app.startedBy("out");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the end of the URL is checked, so the test holds whatever host prefix the project
        // uses.
        assertTrue(view.getData().toString().endsWith("/s8/a.zip"));
        assertEquals("application/zip", view.getType());
    }

    @Test
    public void downloadsAreOpenedOrSharedWithTheirType() throws Exception {
        JevilRun app = new JevilRun("s8_file");
        Intent view = app.startedBy("view");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("doc.pdf", view.getData().getLastPathSegment());
        // Reading the URI through the content resolver proves that the downloaded file is stored
        // and served under that name.
        assertEquals("PDF stand-in", read(view.getData()));

        view = app.startedBy("view_opt");
        assertEquals("renamed.pdf", view.getData().getLastPathSegment());
        File downloads = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The option renames the download, and the file is kept in the app's external Downloads
        // folder under the new name.
        assertTrue(new File(downloads, "renamed.pdf").isFile());

        Intent chooser = app.startedBy("share_file");
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The shared stream is the same downloaded content, read through its content URI.
        assertEquals("PDF stand-in", read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void saveFileFromUrlPutsTheFileInDownloads() throws Exception {
        JevilRun app = new JevilRun("s8_file");
        // run resets the recorded toasts first, so "save done" must be a toast from this tap.
        app.run("save", "save done");
        JSONObject res = app.result("res");
        // The whole result is used as the failure message, so a failed save shows what the script
        // answered.
        assertTrue(res.toString(), res.getBoolean("r"));
        assertEquals("saved.pdf", res.getString("name"));
        assertEquals("PDF stand-in", read(Uri.parse(res.getString("uri"))));
    }

    @Test
    public void fileChooserAnswersThePathOfThePickedFile() throws Exception {
        JevilRun app = new JevilRun("s8_file");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity screen = app.screen();
        Intent chooser = app.startedBy("choose");
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());

        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.pdf");
        Files.write(picked.toPath(), "picked".getBytes(StandardCharsets.UTF_8));
        // The URI uses the package name plus ".provider" as its authority, which must match the
        // provider the app declares for these files.
        Uri uri = FileProvider.getUriForFile(screen, screen.getPackageName() + ".provider", picked);
        // Feeds a picked result back to the screen as if the chooser had returned; waitFor then
        // runs the app until the script's "chosen" toast shows.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        app.waitFor("chosen");
        JSONObject res = app.result("res");
        assertTrue(res.toString(), res.getBoolean("r"));
        // The answer's "file" is a local path whose bytes match the picked file, so the chooser
        // result is turned into a readable path.
        assertEquals("picked", new String(Files.readAllBytes(new File(res.getString("file")).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void parseUrlGivesTheDecodedQuery() {
        JevilRun app = new JevilRun("s8_file");
        app.tap("parse");
        // The toast is built by the script from the parsed query values, so it shows whether they
        // come back decoded.
        assertTrue(showed("parsed 1 two words"));
    }
}
