package kr.co.ralnodor.devil.camera;

import android.content.Context;

import java.io.File;

/**
 * Clears the app's own data in place: every shared preference file, the databases, and the
 * contents of the files, no-backup, code cache, cache, external cache and external files
 * folders. The app keeps running.
 */
public class DevilAppClear {

    private static DevilAppClear instance;

    public static DevilAppClear getInstance() {
        if (instance == null) {
            instance = new DevilAppClear();
        }

        return instance;
    }

    public void clearApp(Context context) {
        // Preferences already loaded are emptied first, so objects that hold them see it too.
        String[] prefs = new File(context.getDataDir(), "shared_prefs").list();
        for (int i = 0; prefs != null && i < prefs.length; i++) {
            if (!prefs[i].endsWith(".xml"))
                continue;
            String name = prefs[i].substring(0, prefs[i].length() - ".xml".length());
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
            context.deleteSharedPreferences(name);
        }

        for (String database : context.databaseList())
            context.deleteDatabase(database);

        deleteChildren(context.getFilesDir());
        deleteChildren(context.getNoBackupFilesDir());
        deleteChildren(context.getCodeCacheDir());
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
        deleteChildren(context.getExternalFilesDir(null));
    }

    void deleteChildren(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isDirectory())
                deleteChildren(children[i]);
            children[i].delete();
        }
    }
}
