package app.config;

/**
 * The storage paths of {@link AppConfig} (mainDir, chatDir, cacheDir, initPaths...) under a name
 * that does not clash with v9.AppConfig in the files that use both.
 */
public class StoragePaths extends AppConfig {
}
