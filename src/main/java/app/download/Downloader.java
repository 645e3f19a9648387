/*
 * Keeps one pending task per URL in a map. download() only records the task, and start() runs
 * fetch on a new thread, so start must follow download for the same URL. fetch writes into a
 * ".part" file, renames it to the target name on success and removes the task from the map either
 * way. Listener calls come from that download thread, not the main thread.
 */
package app.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads files by URL into a folder. download() registers the target and listener of a URL,
 * start() fetches it on a background thread.
 */
public class Downloader {
    static Downloader instance;

    /**
     * Keyed by URL, so calling download again for the same URL replaces the earlier task.
     */
    final HashMap<String, Task> tasks = new HashMap<String, Task>();

    static class Task {
        String url;
        String dir;
        String fileName;
        DownloadListener listener;
    }

    public static synchronized Downloader getInstance() {
        if (instance == null) {
            instance = new Downloader();
        }
        return instance;
    }

    public synchronized void download(String url, String dir, String fileName, DownloadListener listener) {
        Task task = new Task();
        task.url = url;
        task.dir = dir;
        task.fileName = fileName;
        task.listener = listener;
        tasks.put(url, task);
    }

    public void start(String url) {
        final Task task;
        synchronized (this) {
            task = tasks.get(url);
        }
        // An unknown URL is ignored, and no listener is called.
        if (task == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(task);
            }
        }, "Downloader").start();
    }

    void fetch(Task task) {
        File target = new File(task.dir, task.fileName);
        File partial = new File(task.dir, task.fileName + ".part");
        HttpURLConnection connection = null;
        try {
            new File(task.dir).mkdirs();
            connection = (HttpURLConnection) new URL(task.url).openConnection();
            connection.setInstanceFollowRedirects(true);
            long total = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            byte[] buffer = new byte[16384];
            long done = 0;
            int len;
            try {
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                    done += len;
                    // Progress is reported only when the server gives a length; for example, 4096
                    // of 16384 bytes reports 0.25. With no length, only the final onComplete or
                    // onCancel arrives.
                    if (total > 0 && task.listener != null) {
                        task.listener.onProgress((float) done / total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            synchronized (this) {
                // Removes the task only if it is still this one, so a newer download() for the
                // same URL is kept.
                if (tasks.get(task.url) == task) tasks.remove(task.url);
            }
            // The old target is deleted first so the renamed file can take its place.
            target.delete();
            if (!partial.renameTo(target)) throw new java.io.IOException("cannot move " + partial);
            if (task.listener != null) task.listener.onComplete();
        } catch (Throwable e) {
            e.printStackTrace();
            partial.delete();
            synchronized (this) {
                if (tasks.get(task.url) == task) tasks.remove(task.url);
            }
            if (task.listener != null) task.listener.onCancel();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
