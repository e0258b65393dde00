/*
 * Keeps media rows in one in-memory list and answers ContentResolver calls made against
 * MediaStore's authority once install has registered it. Rows enter through insert, either
 * directly or by way of add, and update, delete, getType and openFile find their row by the
 * numeric id at the end of the Uri. query instead filters by the table segment and, when the Uri
 * has one, by that id. File reads go through openFile to the path kept in each row's DATA column,
 * which the nested getBitmap shadow relies on when it decodes through the resolver.
 */
package kr.co.ralnodor.devil.camera;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The phone's media store for tests: image and video rows over files the test makes, read and written through MediaStore's Uris. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Each row also carries its _ID and a "table" entry naming the Uri's second path segment, and
     * the list keeps insertion order.
     */
    final List<ContentValues> rows = new ArrayList<>();

    /**
     * Must run before the code under test resolves any media Uri, or calls to the media authority
     * find no provider.
     */
    static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds the file as the newest row of the images or video table ("images", "video"), added at that second. */
    Uri add(String table, File file, String mime, long dateAdded, long durationMs) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        row.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
        return insert(Uri.parse("content://media/external/" + table + "/media"), row);
    }

    ContentValues row(Uri uri) {
        // Ids share one sequence across tables, so this lookup ignores which table the Uri names.
        long id = ContentUris.parseId(uri);
        for (ContentValues row : rows) {
            if (row.getAsLong(MediaStore.MediaColumns._ID) == id) return row;
        }
        return null;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows) {
            // A table Uri has three segments and matches every row of its table, while a fourth
            // segment is the row id and narrows the match to that row.
            boolean sameRow = uri.getPathSegments().size() < 4 || row.getAsLong(MediaStore.MediaColumns._ID) == ContentUris.parseId(uri);
            if (row.getAsString("table").equals(table(uri)) && sameRow) {
                // Any sort order containing DESC puts each later match in front, giving newest
                // first; the sort column itself is never read.
                found.add(sortOrder != null && sortOrder.contains("DESC") ? 0 : found.size(), row);
            }
        }
        // A column that a row lacks comes back as a null cell.
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Ids count up from one across both tables, so the third insert gets id 3 whatever its
        // table.
        long id = rows.size() + 1;
        row.put(MediaStore.MediaColumns._ID, id);
        row.put("table", table(uri));
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            // Seconds, not milliseconds, the same unit add stores.
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            // A row inserted without a path gets a file named by its id under external storage and
            // its RELATIVE_PATH, so id 4 gives .../4.media, and a later openFile has a real place
            // to write.
            File dir = new File(Environment.getExternalStorageDirectory(), String.valueOf(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)));
            dir.mkdirs();
            row.put(MediaStore.MediaColumns.DATA, new File(dir, id + ".media").getAbsolutePath());
        }
        rows.add(row);
        return ContentUris.withAppendedId(Uri.parse("content://media/external/" + table(uri) + "/media"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        // The new values overwrite matching keys, and keys absent from values keep their old
        // values.
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // An unknown id gives a null row, which remove does not find, so the count is 0.
        return rows.remove(row(uri)) ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null) throw new FileNotFoundException(uri.toString());
        // Turns a mode string such as "r" or "w" into ParcelFileDescriptor flags before opening
        // the row's DATA file.
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    /** MediaStore's getBitmap as the framework has it (Robolectric's own answers a blank 100x100 bitmap). */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImagesMedia {
        /**
         * Reads through the resolver, so with this provider installed the bytes come from the
         * row's DATA file; BitmapFactory returns null for a stream it cannot decode.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }
}
