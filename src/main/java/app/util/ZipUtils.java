package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip archives (effect packages).
 */
public class ZipUtils {

    public interface ZipCallback {
        void onComplete();
    }

    /**
     * Extracts every entry of zipFile under targetDir, then calls back. Entries that would land
     * outside targetDir are skipped. The callback runs whether or not extraction succeeded; the
     * caller checks for the files it needs.
     */
    public static void unzipFile(File zipFile, File targetDir, ZipCallback callback) {
        try (InputStream in = new FileInputStream(zipFile); ZipInputStream zin = new ZipInputStream(in)) {
            String root = targetDir.getCanonicalPath() + File.separator;
            byte[] buf = new byte[16 * 1024];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) continue;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (callback != null) callback.onComplete();
    }
}
