/*
 * Fills a Properties box mapping from three sources in order: the bundled isoparser raw resource,
 * then every isoparser-custom.properties found by the context class loader, then each resource
 * path passed in. Properties.load overwrites existing keys, so later sources take precedence.
 */
package app.velvetec;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.edit_upload.RecordUploaderActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Loads box mappings from the bundled properties resource, any custom properties
 * files on the class path and the optionally given resources.
 */
public class PropertiesBoxFactory extends AbstractBox {
    Properties mapping = new Properties();
    /**
     * Splits text like "Foo(a,b)" into "Foo" and "a,b".
     */
    Pattern methodPattern = Pattern.compile("(.*)\\((.*?)\\)");

    public PropertiesBoxFactory(String... optionalProperties) {

        InputStream is = null;
        InputStream bis = null;
        try {
            is = RecordUploaderActivity.getInstance().getResources().openRawResource(R.raw.isoparser);
            bis = new BufferedInputStream(is);
            mapping.load(bis);

            // Loaded after the base file, so custom entries replace base entries with the same
            // key.
            for (Enumeration<URL> e = Thread.currentThread().getContextClassLoader().getResources("isoparser-custom.properties"); e.hasMoreElements(); ) {
                URL url = e.nextElement();
                InputStream customIs = new BufferedInputStream(url.openStream());
                try {
                    mapping.load(customIs);
                } finally {
                    customIs.close();
                }
            }
            for (String s : optionalProperties) {
                // Resolved relative to this class, and loaded last, so these entries win over
                // every other source.
                InputStream optionalIs = new BufferedInputStream(getClass().getResourceAsStream(s));
                try {
                    mapping.load(optionalIs);
                } finally {
                    optionalIs.close();
                }
            }
        } catch (IOException e) {
            // Any I/O failure makes the constructor throw an unchecked exception.
            throw new RuntimeException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
