/*
 * Sends files from the s7_upload project's scripts and checks both the script's result and what
 * the test server received. Each test puts inputs into the screen's data and runs a button until
 * its done message appears. It then reads the result object the script stored under "res". Uploads
 * to console URLs are read back from the folder where the test expects the console to keep them,
 * so contents can be compared.
 */
package kr.co.ralnodor.devil.core.javascript;

import static kr.co.ralnodor.devil.core.javascript.JevilRun.dialog;
import static kr.co.ralnodor.devil.core.javascript.JevilRun.header;
import static kr.co.ralnodor.devil.core.javascript.JevilRun.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** S7: files sent from the screen's scripts: as a body, as a multipart form, and to upload URLs from the console. */
@RunWith(RobolectricTestRunner.class)
public class JevilUploadTest {

    /**
     * Writes the text as UTF-8 into the app's files folder and returns the absolute path the
     * scripts are given; writing the same name again replaces the content.
     */
    private static String file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    /**
     * Reads an uploaded object back by its key as UTF-8, from the console's upload folder under
     * target.
     */
    private static String uploaded(String key) throws Exception {
        return new String(Files.readAllBytes(new File("target/console-inbox/upload/" + key).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void httpWithPathSendsTheFileAsTheBody() throws Exception {
        JevilRun app = new JevilRun("s7_upload");
        app.put("file", file("up1.txt", "one"));
        app.run("path", "path done");
        JSONObject res = app.result("res");
        assertTrue(res.getBoolean("r"));
        assertEquals("PUT", res.getString("method"));
        assertEquals("one", res.getString("body"));
        // received returns the request logged for that path: the file goes as a raw octet-stream
        // body, and the script's own x-h header is kept.
        JSONObject sent = received("/s7/file");
        assertEquals("application/octet-stream", header(sent, "Content-Type"));
        assertEquals("v", header(sent, "x-h"));
    }

    @Test
    public void multipartPostsTheFileInItsPartAndReportsProgress() throws Exception {
        JevilRun app = new JevilRun("s7_upload");
        app.put("file", file("up1.txt", "one"));
        app.run("multi", "multi done");
        JSONObject res = app.result("res");
        assertTrue(res.getBoolean("r"));
        assertTrue(res.getString("body").contains("name=\"upfile\"; filename=\"up1.txt\"\r\nContent-Type: text/plain\r\n\r\none\r\n"));
        // pct is the progress the script records in the screen data, and after a finished upload
        // it must be 100.
        assertEquals(100.0, ((Number) app.screen().data.get("pct")).doubleValue(), 0);
        assertEquals("v", header(received("/s7/multi"), "x-h"));
    }

    @Test
    public void uploadS3PutsEachFileAtTheUrlTheConsoleHandsOut() throws Exception {
        JevilRun app = new JevilRun("s7_upload");
        app.put("files", new JSONArray().put(file("up1.txt", "one")).put(file("up2.json", "{}")));
        app.run("s3", "s3 done");
        JSONObject res = app.result("res");
        assertTrue(res.getBoolean("r"));
        JSONArray files = res.getJSONArray("uploadedFile");
        assertEquals(2, files.length());
        JSONObject first = files.getJSONObject(0);
        assertTrue(first.getBoolean("success"));
        assertTrue(first.getString("original").endsWith("up1.txt"));
        // Keys are generated under media/ and keep the file's extension, so up1.txt gets a key
        // ending in .txt.
        assertTrue(first.getString("key").startsWith("media/") && first.getString("key").endsWith(".txt"));
        assertEquals("one", uploaded(first.getString("key")));
        assertEquals("{}", uploaded(files.getJSONObject(1).getString("key")));

        // The secure variant must store under secure/ instead of media/.
        app.run("s3_secure", "secure done");
        String key = app.result("res").getJSONArray("uploadedFile").getJSONObject(0).getString("key");
        assertTrue(key.startsWith("secure/"));
        assertEquals("one", uploaded(key));
    }

    @Test
    public void uploadS3ReportsAMissingFileAnEmptyListAndShowsItsPopupForMoreThanFive() throws Exception {
        JevilRun app = new JevilRun("s7_upload");
        String one = file("up1.txt", "one");
        app.put("files", new JSONArray().put(one).put("/no/such.txt"));
        app.run("s3", "s3 done");
        JSONObject res = app.result("res");
        // One missing file makes the whole result false even though the other file succeeded; each
        // entry reports its own success in input order.
        assertFalse(res.getBoolean("r"));
        assertTrue(res.getJSONArray("uploadedFile").getJSONObject(0).getBoolean("success"));
        assertFalse(res.getJSONArray("uploadedFile").getJSONObject(1).getBoolean("success"));
        assertTrue(res.getString("msg").contains("such.txt"));

        // An empty list is not an error: r is true and there are no entries.
        app.put("files", new JSONArray());
        app.run("s3", "s3 done");
        assertTrue(app.result("res").getBoolean("r"));
        assertEquals(0, app.result("res").getJSONArray("uploadedFile").length());

        // Six copies of one file are more than five, which the test expects to bring up a progress
        // popup.
        app.put("files", new JSONArray().put(one).put(one).put(one).put(one).put(one).put(one));
        // Clears the earlier toasts before waiting for the same done message again.
        ShadowToast.reset();
        // tap is used rather than run, so the popup can be checked while the upload is still
        // going; waitFor then lets it finish, and the popup must be closed.
        app.tap("s3");
        Dialog popup = dialog();
        assertTrue(popup.isShowing());
        app.waitFor("s3 done");
        assertTrue(app.result("res").getBoolean("r"));
        assertEquals(6, app.result("res").getJSONArray("uploadedFile").length());
        assertFalse(popup.isShowing());
    }
}
