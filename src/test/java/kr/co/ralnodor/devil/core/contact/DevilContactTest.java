/*
 * Checks both contact actions from a DeviceScreen holding DevilContact. Adding opens the system
 * insert screen with the script's name and phone, and selecting starts a pick whose result is read
 * back through a stub contacts provider. The stub is registered, under the contacts authority,
 * only before the select step, so the query made for the picked Uri lands on it. A second select,
 * answered as cancelled, has to give a failed answer.
 */
package kr.co.ralnodor.devil.core.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.ralnodor.devil.DeviceScreen;

@RunWith(RobolectricTestRunner.class)
public class DevilContactTest {

    /** The contacts provider: one phone entry, answered in the projection's order. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every projected column other than the phone number gets the name, so whatever column the
         * code asks for the name under, it gets one; the Uri, selection and sort are ignored.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                row.add(column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "010-9876-5432" : "Lee");
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void addOpensTheInsertScreenAndSelectAnswersThePickedPhone() throws Exception {
        DeviceScreen s = new DeviceScreen(DevilContact.class);
        s.tap("contact_add");
        Intent insert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        assertEquals("Kim", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("010-1234-5678", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The email extra has to be absent, not merely empty.
        assertFalse(insert.hasExtra(ContactsContract.Intents.Insert.EMAIL));

        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        s.tap("contact_select");
        // peek leaves the intent queued, and the same intent is reused to answer the second
        // select.
        Intent pick = shadowOf(s.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(s.activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        JSONObject picked = s.await("contact", 1);
        assertEquals(true, picked.getBoolean("r"));
        assertEquals("Lee", picked.getString("name"));
        assertEquals("010-9876-5432", picked.getString("phone"));

        s.tap("contact_select");
        // A cancelled result carries no data intent.
        shadowOf(s.activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // The second answer under "contact" comes from the cancelled pick.
        JSONObject cancelled = s.await("contact", 2);
        assertEquals(false, cancelled.getBoolean("r"));
        assertEquals("Canceled", cancelled.getString("msg"));
    }
}
