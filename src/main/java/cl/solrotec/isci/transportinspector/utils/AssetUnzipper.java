/*
 * Extracts a zip archive into a directory under the app's files directory. The archive is either
 * the bundled asset files.zip or a named file from the app's private storage. Each constructor
 * stores the archive name and the destination, then calls createDirectory on the destination path
 * as given. unzip streams each entry, checks that its resolved path stays inside the destination,
 * and writes it out. Any exception stops extraction, is logged, and makes unzip return false.
 */
package cl.solrotec.isci.transportinspector.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetUnzipper {

    private String destinationDir;
    /**
     * An empty name makes unzip open the asset files.zip; any other value is opened with
     * openFileInput.
     */
    private String archiveName;

    public AssetUnzipper(String destinationDir) {
        this.archiveName = "";
        this.destinationDir = destinationDir;
        createDirectory("");
    }

    public AssetUnzipper(String archiveName, String destinationDir) {
        this.archiveName = archiveName;
        this.destinationDir = destinationDir;
        createDirectory("");
    }

    private void createDirectory(String dir) {
        String fullDir = destinationDir + dir;
        File f = new File(fullDir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Both paths are made canonical first, so '..' segments collapse before the comparison; for
     * example, base /files/maps with name ../x resolves to /files/x and is rejected. Adding the
     * separator to the prefix stops a sibling such as /files/maps2 from passing.
     */
    private static void checkEntryName(File base, String name) throws IOException {
        String basePath = base.getCanonicalPath();
        String entryPath = new File(base, name).getCanonicalPath();
        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of destination: " + name);
        }
    }

    public boolean unzip(Context context) {
        try {
            InputStream is;
            if("".equals(archiveName)) {
                is = context.getAssets().open("files.zip");
            } else {
                is = context.openFileInput(archiveName);
            }
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze;

            byte[] buffer = new byte[4096];
            int count;
            File baseDir = new File(context.getFilesDir(), destinationDir);

            while ((ze = zis.getNextEntry()) != null) {
                String zeName = ze.getName();
                Log.v("Decompress", "Unzipping " + zeName);
                checkEntryName(baseDir, zeName);
                if (ze.isDirectory()) {
                    new File(baseDir, zeName).mkdirs();
                } else {
                    // destinationDir is joined to the entry name by plain concatenation, so it
                    // needs a trailing separator for this path to match the one checked above; for
                    // example, maps/ + a/b.txt gives maps/a/b.txt.
                    File file = new File(context.getFilesDir(), destinationDir + zeName);
                    file.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(file);

                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }

                    zis.closeEntry();
                    fout.close();
                }
            }

            zis.close();
            return true;
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }
        return false;
    }
}
