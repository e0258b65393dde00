/*
 * Drives the review layer of the s16_review project through Host and reads each answer from the
 * latest toast. The visit record is kept in the "pref" SharedPreferences under
 * REVIEW_RECORD_DATE_s16_review as a JSON object keyed by yyyyMMdd days. Each click is followed by
 * host.pump, so the script's toast is up before it is read.
 */
package kr.co.ralnodor.devil.core.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
public class DevilReviewTest {
    private final Host host = new Host();
    private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0);

    /**
     * Clicks the review layer, runs the pending work, and returns the text the script toasted,
     * "true" or "false".
     */
    private String review() {
        host.layer("review").performClick();
        host.pump();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void reviewOnTheFifthDayRequestsTheStoreFlowOnce() {
        // Four earlier distinct days are seeded before launch, so today's visit makes the fifth
        // and the first review answers true.
        pref.edit().putString("REVIEW_RECORD_DATE_s16_review", "{\"20200101\":true,\"20200102\":true,\"20200103\":true,\"20200104\":true}").commit();
        host.launch(new File("src/test/resources/projects"), "s16_review");
        assertEquals("true", review());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("requestInAppReview (kr.co.ralnodor.devil)")));
        // A second click on the same screen answers false, so the store flow is requested once.
        assertEquals("false", review());
    }

    @Test
    public void reviewCountsDistinctDaysAndIgnoresABrokenRecord() throws Exception {
        pref.edit().clear().commit();
        host.launch(new File("src/test/resources/projects"), "s16_review");
        // Two clicks on one day store a single key, today's date, so repeat visits on one day
        // count once.
        assertEquals("false", review());
        assertEquals("false", review());
        JSONObject days = new JSONObject(pref.getString("REVIEW_RECORD_DATE_s16_review", null));
        assertEquals(1, days.length());
        assertTrue(days.has(new SimpleDateFormat("yyyyMMdd").format(new Date())));
        // A record that is not JSON must not throw: the click still answers false and no
        // REVIEW_SHOWED entry is written.
        pref.edit().putString("REVIEW_RECORD_DATE_s16_review", "not json").commit();
        assertEquals("false", review());
        assertNull(pref.getString("REVIEW_SHOWED_s16_review", null));
    }
}
