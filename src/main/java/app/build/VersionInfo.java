package app.build;

import kotlin.KotlinVersion;

/**
 * Has only a static lookup. Callers must handle a null version.
 */
public final class VersionInfo {

    /**
     * Gets the version string.
     *
     * @return The version or {@code null} if it is not available.
     */
    public static String getVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            // The class may be missing at runtime; treat that as no version.
            return null;
        }
    }
}
