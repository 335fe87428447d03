/*
 * Provides one identifier per app installation and caches it in a static field for the life of the
 * process. getId looks in SharedPreferences first. If nothing is stored there, it reads a file
 * named INSTALLATION in the files directory and copies its content into preferences; otherwise it
 * generates a random UUID and stores that. getCachedId returns null until getId has run.
 */
package cl.solrotec.isci.transportinspector.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cl.solrotec.isci.transportinspector.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
    private static String cachedId;

    private static void saveId(Context context, String id) {
        SharedPreferences sharedPref = context.getSharedPreferences(context
                .getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("SHARED_PREFERENCES_ID_KEY", id);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this process see the id immediately.
        editor.apply();
    }

    private static synchronized String loadSavedId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context
                .getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getString("SHARED_PREFERENCES_ID_KEY", "");
    }

    public static synchronized String getId(Context context) {
        if(cachedId == null) {
            String fileInManager =  loadSavedId(context);
            if("".equals(fileInManager)) {
                File installation = new File(context.getFilesDir(), "INSTALLATION");
                try {
                    if (installation.exists()) {
                        cachedId = readIdFile(installation);
                        saveId(context, cachedId);
                    } else {
                        cachedId = generateId(context);
                    }
                } catch (Exception e) {
                    cachedId = generateId(context);
                }
            } else {
                cachedId = fileInManager;
            }
        }
        return cachedId;
    }

    private static String generateId(Context context) {
        String id = UUID.randomUUID().toString();
        saveId(context, id);
        return id;
    }

    private static String readIdFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decodes the whole file with the platform default charset.
        return new String(bytes);
    }

    public static String getCachedId() {
        return cachedId;
    }
}
