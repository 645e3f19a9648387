package com.tortefen.mykara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

import stubs.server.KaraServer;

/** Starts the app the way Android does (the manifest's launcher) against the server replacement. */
public final class AppRun {
    public static KaraServer server;

    /** The server replacement, brought up once per JVM. */
    public static KaraServer server() throws Exception {
        if (server == null) {
            server = KaraServer.start();
            // the device trusts the server's certificate (its https bucket hosts)
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
        }
        return server;
    }

    /** Brings the server up (once per JVM) and builds the launcher activity with a launcher intent. */
    public static Activity launch() throws Exception {
        server();
        // a new process: the app's static state starts empty, as after a real start
        v9.AppConfig.resetState();
        // and the field's initial value (the first run's migration, which fails on the empty profile, leaves it set)
        v9.AppConfig.isMigrating = false;
        // the old process's chat-database connection (its listeners) ends with it
        com.google.firebase.database.FirebaseDatabase.getInstance().clientProcessEnded();
        // and so do its event-bus subscribers (the old process's screens): the new one starts with a new default bus
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // the device's storage: 2 GB free (the app checks free space before caching)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        Application app = RuntimeEnvironment.getApplication();
        // as Android does at process start: create the manifest's content providers
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo p : providers != null ? providers : new ProviderInfo[0]) {
            try {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
            } catch (IllegalArgumentException e) {
                // FileProvider of androidx.core 1.3 reads one authority only; getUriForFile works without it
            }
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, main).setup().get();
    }

    /** Lets the main looper and the app's threads run without following started activities. */
    public static void idle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Lets the main looper and the app's worker threads run for up to maxMillis of app time,
     * starting each activity that the current one starts, and returns the last one.
     */
    public static Activity follow(Activity current, long maxMillis) throws Exception {
        for (long t = 0; t < maxMillis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null)
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next);
                current = c.setup().get();
                t = 0;
            }
        }
        return current;
    }

    /**
     * Starts the app and signs in by e-mail the way a user does (sign-in screen, fields, button),
     * then returns the screen the app opens after it (language choice or the main screen).
     */
    public static Activity signIn(String email, String password) throws Exception {
        Activity login = followTo(launch(), 30000, com.tortefen.mykara.login.LogInActivity.class);
        login.findViewById(com.tortefen.mykara.R.id.tvSignin).performClick();
        Activity form = follow(login, 500);
        ((EditText) form.findViewById(com.tortefen.mykara.R.id.etEmail)).setText(email);
        ((EditText) form.findViewById(com.tortefen.mykara.R.id.etPassword)).setText(password);
        form.findViewById(com.tortefen.mykara.R.id.btSignIn).performClick();
        return followTo(form, 30000, com.tortefen.mykara.login.SetLanguageSongActivity.class, com.tortefen.mykara.activity.MainActivity.class);
    }

    /** Like follow, but stops as soon as one of the given screens shows (a slow machine needs more app time). */
    public static Activity followTo(Activity current, long maxMillis, Class<?>... screens) throws Exception {
        for (long t = 0; t < maxMillis; t += 500) {
            for (Class<?> screen : screens)
                if (screen.isInstance(current))
                    return follow(current, 300);
            current = follow(current, 500);
        }
        return current;
    }

    /** Depth-first from root (root itself first): the first view of this type that matches, or null. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && match.test(type.cast(root)))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Whether v (found under root) and its parents up to root are all VISIBLE: a search skipping hidden views reaches it. */
    public static boolean visibleUnder(View root, View v) {
        for (; v != root; v = (View) v.getParent())
            if (v.getVisibility() != View.VISIBLE)
                return false;
        return root.getVisibility() == View.VISIBLE;
    }

    /** One line per shown view: its class, id name and text. */
    public static String describe(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(describe(((ViewGroup) v).getChildAt(i), indent + "  "));
        return sb.toString();
    }

    /** Runs a command of the machine (ffmpeg, ffprobe): what it printed. */
    public static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** Draws the activity's window into a PNG. */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
