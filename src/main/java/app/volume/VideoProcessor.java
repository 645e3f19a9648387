/*
 * Drives mobile-ffmpeg and FFprobe to read video metadata, place two videos side by side, crop and
 * scale one video to a requested size, and grab a single JPEG frame. A stacking job runs
 * setSources, then probeVideo for the first and then the second source, then startStacking, which
 * builds arguments with buildStackArgs or buildSimpleArgs and hands them to runCommand. A scale
 * job runs configureScale, then prepareScaledOutput, which either re-encodes through runCommand or
 * copies the file. Paths, start times, duration, outputStart, videoInfos and listener are instance
 * fields overwritten by each job. The listener must be set before a job starts, and duration feeds
 * handleLog's progress fraction. getInstance and createInstance keep a static shared instance, and
 * release clears it.
 */
package app.volume;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.Level;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;

import app.util2.AppHelper;
import app.util2.FileUtils;

public class VideoProcessor {

    /**
     * onProgress gets a fraction of duration (0 when a scale job starts). onComplete gets the
     * output path and outputStart, the larger start time for stacking. onError gets a message.
     */
    public interface ProgressListener {
        void onProgress(float progress);
        void onComplete(String outputPath, float outputStart);
        void onError(String error);
    }

    /**
     * Drops the shared instance so the next getInstance call builds a fresh one; an object already
     * handed out keeps working on its own.
     */
    public static void release() {
        instance = null;
    }

    /**
     * Last reported job fraction; it keeps its previous value when a parsed fraction is negative.
     */
    float progress = 0;
    ProgressListener listener;
    /**
     * inputPath2 is only used by the stacking flow; outputPath is the value onComplete reports.
     */
    String inputPath, inputPath2, outputPath;
    Context context;
    long executionId = 0;
    /**
     * Creates the shared instance on first use with the given context; later calls ignore ctx.
     */
    public static VideoProcessor getInstance(Context ctx) {
        if(instance == null) {
            createInstance(ctx);
        }
        return instance;
    }

    /**
     * Returns width, height and duration in seconds, blocking the calling thread. Paths beginning
     * with "http" are read by MediaPlayer; all others are read by FFprobe, whose text output is
     * parsed.
     */
    public static VideoInfo getVideoInfo(String path) {
        // Only a match at index 0 counts, so a local path containing "http" further in still goes
        // to FFprobe.
        int pos = path.indexOf("http");
        if(pos == 0) {
            // Remote sources are read with MediaPlayer on a worker thread; wait up to 20 seconds for the result.
            final VideoInfo info = new VideoInfo();
            new Thread(() -> readInfoAsync(path, info)).start();
            for(int i = 0; i < 100; i++) {
                try {
                    Thread.sleep(200);
                    // readMediaInfo sets path last, on success and on failure, so a non-null path
                    // marks the result as ready. After a timeout the returned info still has a
                    // null path and zero fields, and the worker may fill it in later.
                    if (info.path != null) break;
                } catch(Throwable ignored) {}
            }
            AppHelper.logError("getVideoInfo done");
            return info;
        }
        else {
            // Prints each listed field as key=value on its own line for every stream, with only
            // errors logged.
            String cmd = String.format("-v error -show_entries stream=width,height,duration -of default=noprint_wrappers=1 \"%s\"", path);
            FFprobe.execute(cmd);
            try {
                // Reads what FFprobe just produced from the library's last-output buffer, so no
                // other command may run between execute and this call.
                VideoInfo info = parseFfmpegInfo(Config.getLastCommandOutput());
                // parseFfmpegInfo leaves path null, so it is filled in here.
                info.path = path;
                return info;
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Fills info synchronously. prepare blocks until the source is ready; then duration, width and
     * height are copied and path is set as the ready marker. Any exception sets duration to 0 and
     * still sets path, so waiting callers stop. The player is released in finally whichever way it
     * ends.
     */
    public static void readMediaInfo(final String path, VideoInfo info) {
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.prepare();
            // MediaPlayer reports milliseconds, e.g. 12500 becomes 12.5 s.
            info.duration = mp.getDuration() / 1000f;
            info.width = mp.getVideoWidth();
            info.height = mp.getVideoHeight();
            info.path = path;
            AppHelper.logError("VideoInfo: w/h=" + info.width + "/" + info.height + "; duration=" + info.duration);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    info.duration = mp.getDuration() / 1000f;
                    info.width = mp.getVideoWidth();
                    info.height = mp.getVideoHeight();
                    info.path = path;
                    AppHelper.logError("VideoInfo: w/h=" + info.width + "/" + info.height + "; duration=" + info.duration);
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    info.path = path;
                    return false;
                }
            });
        } catch(Throwable e) {
            e.printStackTrace();
            info.duration = 0;
            info.path = path;
            AppHelper.logError("VideoInfo: error: " + e.getMessage());
        } finally {
            mp.release();
        }
    }

    public static void createInstance(Context context) {
        instance = new VideoProcessor(context);
    }

    /**
     * Probe results for the first and second source; index 0 is also the single source of a scale
     * job.
     */
    VideoInfo[] videoInfos = {null, null};
    static VideoProcessor instance;
    /**
     * start1 and start2 are offsets in seconds, duration is the job length that progress divides
     * by, and outputStart is passed to onComplete.
     */
    float start1, start2, duration, outputStart;
    int targetWidth, targetHeight;
    public VideoProcessor(Context context) {
        this.context = context;
        init();
    }

    ProgressListener pendingListener = null;
    void init() {
    }

    private static void readInfoAsync(String path, VideoInfo info) {
        readMediaInfo(path, info);
    }

    /**
     * Extracts the first duration=, width= and height= values from FFprobe text. Each value is
     * read only if a newline follows it, and a missing key leaves 0. For
     * "width=1280\nheight=720\nduration=8.04\n" the result is 1280x720 and 8.04 s. A null input is
     * caught and yields an all-zero VideoInfo.
     */
    static VideoInfo parseFfmpegInfo(String info) {
        VideoInfo vi = new VideoInfo();

        try {
            int startPos, endPos;
            String s;
            float duration = 0;

            String key = "duration=";
            startPos = info.indexOf(key);
            if(startPos >= 0) {
               startPos += key.length();
                endPos = info.indexOf("\n", startPos);
                if(endPos > 0) {
                    s = info.substring(startPos, endPos).trim();
                    duration = AppHelper.parseFloatSafe(s);
                }
            }

            int width = 0;
            key = "width=";
            startPos = info.indexOf(key);
            if(startPos >= 0) {
                startPos += key.length();
                endPos = info.indexOf("\n", startPos);
                if(endPos > 0) {
                    s = info.substring(startPos, endPos).trim();
                    width = AppHelper.parseIntSafe(s);
                }
            }

            int height = 0;
            key = "height=";
            startPos = info.indexOf(key);
            if(startPos >= 0) {
                startPos += key.length();
                endPos = info.indexOf("\n", startPos);
                if(endPos > 0) {
                    s = info.substring(startPos, endPos).trim();
                    height = AppHelper.parseIntSafe(s);
                }
            }

            vi.width = width;
            vi.height = height;
            vi.path = null;
            vi.duration = duration;
        } catch (Throwable ignored) {
        }
        return vi;
    }

    /**
     * A source counts as valid when its info could be read and reports a positive width.
     */
    public static boolean isValidVideo(String path) {
        VideoInfo info = getVideoInfo(path);
        return info != null && info.width > 0;
    }

    /**
     * Called for each FFmpeg log line through the callback set in runCommand. A line with a time=
     * stamp gives progress = time / duration; e.g. 30 s into a 120 s job gives 0.25 and logs 25.
     * Errors are only printed, so handleLog never throws back into the log callback.
     */
    void handleLog(String info) {
        Log.i("ffmpeg", info);
        try {
            float time = parseTime(info);
            if(time >= 0){
                float p = time / duration;
                if(p >= 0) progress = p;
                // The listener gets the stored value, which is the previous one when p was
                // negative.
                if (listener != null) listener.onProgress(progress);
                Log.d("ffmpeg", "progress: " + (int) (p * 100));
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public void cancel() {
        FFmpeg.cancel();
    }

    public void convert(String inputPath, String outputPath) {
        FileUtils.deleteExisting(outputPath);
        this.outputPath = outputPath;
        runCommand(new String[]{"-i", inputPath, outputPath});
    }

    /**
     * Parses the first "time=HH:MM:SS.xx " token of an FFmpeg status line into seconds. The value
     * must be followed by a space and have exactly three colon-separated parts, otherwise -1 is
     * returned. Example: "time=00:01:30.50 bitrate" gives 0*3600 + 1*60 + 30.5 = 90.5.
     */
    float parseTime(String info) {
        int pos = info.indexOf("time=");
        if(pos >= 0) {
            pos += 5;
            int pos2 = info.indexOf(" ", pos);
            if(pos2 > pos) {
                String time = info.substring(pos, pos2);
                String[] p = time.split("[:]");
                if(p.length == 3) {
                    String hh = p[0];
                    String mm = p[1];
                    String ss = p[2];
                    int hours = AppHelper.parseIntSafe(hh);
                    int minutes = AppHelper.parseIntSafe(mm);
                    float seconds = AppHelper.parseFloatSafe(ss);
                    return (float) (hours * 3600 + minutes * 60) + seconds;
                }
            }
        }
        return -1.0F;
    }

    /**
     * Builds FFmpeg arguments that put the second video to the right of the first, at the first
     * video's size. As side effects it sets the duration and outputStart fields, which handleLog
     * and the completion callback read later.
     */
    String[] buildStackArgs(VideoInfo info1, float start1, VideoInfo info2, float start2, String outputPath ) {
        String[] cmd = null;
        String filters = "";

        // Aspect ratios within 0.04 need no crop: 1280x720 (1.778) and 1920x1080 (1.778) match,
        // while 1280x720 and 1080x1920 (0.5625) do not. A zero height on either side skips this
        // shortcut.
        if(info1.height > 0 && info2.height > 0 && Math.abs(info1.width / (float)info1.height - info2.width / (float)info2.height) < 0.04) {
            return buildSimpleArgs(info1, start1, info2, start2, outputPath);
        }


        // The length is the smaller of info1.duration - start2 and info2.duration - start1,
        // truncated to whole seconds; e.g. 60 s and 45 s sources with starts 2 and 5 give min(55,
        // 43) = 43.
        duration = (int) Math.min(info1.duration - start2, info2.duration - start1);

        // Twice the first width because the result holds two frames of the first video's size.
        // This local shadows the field of the same name, which is left untouched.
        int targetWidth = info1.width * 2;
        int targetHeight = info1.height;
        int x = 0, y = 0;
        // Crop the second video to the aspect ratio of the first one, centered horizontally when it is too wide.
        int cropWidth;
        // This is the height the second video needs at the first video's aspect ratio, rounded
        // down to a multiple of 4. Example: first 1280x720, second 1920x800: 1920*720/1280 = 1080
        // exceeds 800, so the width is cropped instead. 1280*800/720 = 1422 rounds down to 1420, x
        // = (1920-1420)/2 = 250, giving crop=1420:800:250:0.
        int cropHeight = (info2.width * targetHeight / (targetWidth/2)) / 4 * 4;
        if(cropHeight > info2.height) {
            cropWidth = (targetWidth/2 * info2.height / targetHeight) / 4 * 4;
            x = (info2.width - cropWidth) / 2;
            cropHeight = info2.height;
        }
        else {
            // When the second video is too tall, its full width is kept and y stays 0, so the top
            // cropHeight rows are used.
            cropWidth = info2.width;
        }
        // Crop or scale is added only when a difference exceeds 4 px in width or 2 px in height.
        // The scale target is the first video's size because hstack needs both inputs at the same
        // height.
        boolean useCrop = Math.abs(cropWidth - info2.width) > 4 || Math.abs(cropHeight - info2.height) > 2;
        boolean useScale = Math.abs(cropWidth - info1.width) > 4 || Math.abs(cropHeight - info1.height) > 2;
        if(useCrop) {
            if(useScale) {
                filters = String.format("[1:v]crop=%d:%d:%d:%d[crop2]; [crop2]scale=%d:%d[video2]; [0:v][video2]hstack=inputs=2",
                        cropWidth, cropHeight, x, y, info1.width, info1.height);
            }
            else {
                filters = String.format("[1:v]crop=%d:%d:%d:%d[video2]; [0:v][video2]hstack=inputs=2",
                        cropWidth, cropHeight, x, y);
            }
        }
        else {
            if(useScale) {
                filters = String.format("[1:v]scale=%d:%d[video2]; [0:v][video2]hstack=inputs=2",
                        info1.width, info1.height);
            }
            else {
                filters = String.format("[0:v][1:v]hstack=inputs=2");
            }
        }
        // Encoding settings match in all three branches; only which input gets -ss differs. With
        // both starts at 0 there is no seek and the output starts at 0.
        if(start1 == 0 && start2 == 0) {
            cmd = new String[] {"-i", info1.path, "-i", info2.path, "-x264-params", "keyint=10",  "-filter_complex", filters, "-t", duration + "", "-qscale:v", "20", "-crf", "24",  "-b:v",  "512k", "-c:v", "libx264",  "-preset", "veryfast",  "-vsync", "2",  outputPath };
            outputStart = 0;
        }
        else if(start1 < start2) {
            String ss = formatTime(start2 - start1);
            cmd = new String[] {"-ss", ss, "-i", info1.path, "-i", info2.path, "-x264-params", "keyint=10", "-filter_complex", filters, "-t", duration + "", "-qscale:v", "20", "-crf", "24",  "-b:v",  "512k", "-c:v", "libx264",  "-preset", "veryfast",  "-vsync", "2", outputPath };
            outputStart = start2;
        }
        else {
            String ss = formatTime(start1 - start2);
            cmd = new String[] {"-i", info1.path, "-ss", ss, "-i", info2.path, "-x264-params", "keyint=10", "-filter_complex", filters, "-t", duration + "", "-qscale:v", "20", "-crf", "24",  "-b:v",  "512k", "-c:v", "libx264",  "-preset", "veryfast",  "-vsync", "2", outputPath };
            outputStart = start1;
        }
        return cmd;
    }

    /**
     * Same argument layout as buildStackArgs, for inputs whose aspect ratios match. There is no
     * crop, only an optional scale of the second video to the first's size, and the same duration,
     * seek and outputStart rules apply.
     */
    String[] buildSimpleArgs(VideoInfo info1, float start1, VideoInfo info2, float start2, String outputPath ) {
        String[] cmd = null;
        String filters = "";

        duration = (int) Math.min(info1.duration - start2, info2.duration - start1);

        int targetWidth = info1.width * 2;

        // With a first video of 1280x720, a second of 1920x1080 is scaled to 1280:720, while
        // 1282x720 stays as it is within the 4 px tolerance.
        boolean useScale = Math.abs(info2.width - info1.width) > 4 || Math.abs(info2.height - info1.height) > 2;
        if(useScale) {
            filters = String.format("[1:v]scale=%d:%d[video2]; [0:v][video2]hstack=inputs=2",
                    info1.width, info1.height);
        }
        else {
            filters = String.format("[0:v][1:v]hstack=inputs=2");
        }

        if(start1 == 0 && start2 == 0) {
            cmd = new String[] {"-i", info1.path, "-i", info2.path, "-x264-params", "keyint=10", "-filter_complex", filters, "-qscale:v", "20", "-t", duration + "", "-crf", "24",  "-b:v",  "512k", "-c:v", "libx264",  "-preset", "veryfast",  "-vsync", "2", outputPath };
            outputStart = 0;
        }
        else if(start1 < start2) {
            String ss = formatTime(start2 - start1);
            cmd = new String[] {"-ss", ss, "-i", info1.path, "-i", info2.path, "-x264-params", "keyint=10", "-filter_complex", filters, "-t", duration + "", "-qscale:v", "20", "-crf", "24",  "-b:v",  "512k", "-c:v", "libx264",  "-preset", "veryfast",  "-vsync", "2", outputPath };
            outputStart = start2;
        }
        else {
            String ss = formatTime(start1 - start2);
            cmd = new String[] {"-i", info1.path, "-ss", ss, "-i", info2.path, "-x264-params", "keyint=10", "-filter_complex", filters, "-qscale:v", "20", "-t", duration + "", "-crf", "24",  "-b:v",  "512k", "-c:v", "libx264",  "-preset", "veryfast",  "-vsync", "2", outputPath };
            outputStart = start1;
        }
        return cmd;
    }

    /**
     * Output is reported only for return code 0, cancellation for 255 and an error for any other
     * code, so the listener must be set before the job ends.
     */
    public void runCommand(String[] cmd) {
        try {
            // Verbose logging makes FFmpeg emit the time= status lines that handleLog turns into
            // progress. The log callback is a library-wide setting that each call replaces.
            Config.setLogLevel(Level.AV_LOG_VERBOSE);
            Config.enableLogCallback(new LogCallback() {
                @Override
                public void apply(LogMessage logs) {
                    handleLog(logs.getText());
                }
            });
            // Runs asynchronously. The callback fires after runCommand has returned and reads
            // outputPath and outputStart as they are at that moment, so they must not change while
            // the job runs.
            executionId = FFmpeg.executeAsync(cmd, new ExecuteCallback() {
                @Override
                public void apply(long executionId, int returnCode) {
                    if (returnCode == 0) {
                        Log.i("mobile-ffmpeg", "FFmpeg Command execution completed successfully.");
                        listener.onComplete(outputPath, outputStart);
                    } else if (returnCode == 255) {
                        Log.i("mobile-ffmpeg", "FFmpeg command execution failed with rc=%d.");
                        listener.onError("User cancelled");
                    } else {
                        Log.i("mobile-ffmpeg", String.format("Async command execution failed with rc=%d.", returnCode));
                        listener.onError("Command failed with rc=" + returnCode);
                    }
                }
            });

        } catch (Throwable e) {
            // Setup failures are only printed; the listener hears nothing in that case.
            e.printStackTrace();
        }

    }

    /**
     * Writes one JPEG frame taken at timeSec whole seconds to outputPath, then passes that path to
     * the callback, or null for any non-zero return code.
     */
    public void extractThumbnail(String path, String outputPath, int timeSec, VideoInfo.ThumbnailCallback callback) {
        // E.g. 3725 s splits into 01:02:05 for the -ss value.
        int hh = (int) (timeSec / 3600);
        int mm = (timeSec % 3600) / 60;
        int ss = timeSec % 60;
        FileUtils.deleteExisting(outputPath);
        // -ss before -i seeks the input before decoding; -frames:v 1 stops after one frame, and
        // -q:v 2 asks for high JPEG quality (lower values mean better quality).
        String cmd[] = new String[]{"-ss", String.format("%02d:%02d:%02d", hh, mm, ss), "-i", path, "-frames:v", "1", "-q:v", "2", outputPath};
        FFmpeg.executeAsync(cmd, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                if (returnCode == 0) {
                    Log.v("ffmpeg", Config.getLastCommandOutput());
                    callback.onThumbnail(outputPath);
                } else {
                    callback.onThumbnail(null);
                }
            }
        });
    }

    void startStacking()
    {
        // Relies on probeVideo having filled both videoInfos entries.
        String[] cmd = buildStackArgs(videoInfos[0], start1, videoInfos[1], start2, outputPath);
        runCommand(cmd);
    }

    /**
     * Turns the video in videoInfos[0] into outputPath at the requested targetWidth x targetHeight
     * fields. If the source aspect ratio is within 0.03 of the target, it is only scaled, and only
     * when the widths differ by more than 10 px. Otherwise it is cropped to the target ratio and
     * then scaled if needed. When no filter is needed, the file is copied instead of re-encoded.
     */
    void prepareScaledOutput() {
        String filters = null;
        if(Math.abs(videoInfos[0].width / (float)videoInfos[0].height - targetWidth / (float)targetHeight) < 0.03) {
            if(Math.abs(videoInfos[0].width - targetWidth) > 10) {
                filters = String.format("scale=%d:%d", targetWidth, targetHeight);
            }
        }
        else {
            // These locals shadow the fields: unqualified targetWidth and targetHeight below are
            // the source size, while this.targetWidth and this.targetHeight are the requested
            // size.
            int targetWidth = videoInfos[0].width;
            int targetHeight = videoInfos[0].height;
            int x = 0, y = 0;
            // Crop the source to the target aspect ratio: centered horizontally, or the bottom part vertically.
            int cropWidth = targetWidth;
            // Example: source 1920x1080, target 720x1280: 1920*1280/720 = 3413 exceeds 1080, so
            // cropWidth = 720*1080/1280 = 607, rounded down to 604. x = (1920-604)/2 = 658, giving
            // crop=604:1080:658:0,scale=720:1280.
            int cropHeight = targetWidth * this.targetHeight / this.targetWidth;
            if(cropHeight > targetHeight) {
                cropWidth = (this.targetWidth * targetHeight / this.targetHeight) / 4 * 4;
                x = (targetWidth - cropWidth) / 2;
                cropHeight = targetHeight;
            }
            else {
                // When the source is too tall for the target ratio, the full width is kept and y =
                // height - cropHeight, so the bottom rows remain.
                y = targetHeight - cropHeight;
            }
            // Same tolerances as stacking: more than 4 px in width or 2 px in height triggers a
            // crop or a scale.
            boolean useCrop = Math.abs(cropWidth - targetWidth) > 4 || Math.abs(cropHeight - videoInfos[0].height) > 2;
            boolean useScale = Math.abs(this.targetWidth - cropWidth) > 4 || Math.abs(this.targetHeight - cropHeight) > 2;

            if (useCrop) {
                if(useScale) {
                    filters = String.format("crop=%d:%d:%d:%d,scale=%d:%d",
                            cropWidth, cropHeight, x, y, this.targetWidth, this.targetHeight);
                }
                else {
                    filters = String.format("crop=%d:%d:%d:%d", cropWidth, cropHeight, x, y,
                            this.targetWidth, this.targetHeight);
                }
            } else {
                if(useScale) {
                    filters = String.format("scale=%d:%d",
                            this.targetWidth, this.targetHeight);
                }
            }
        }
        // The listener must be non-null here; it gets 0 before either branch starts.
        listener.onProgress(0);
        if(filters != null) {
            // Re-encodes with a keyframe every 8 frames; progress divides by the duration field
            // set in configureScale.
            runCommand(new String[]{"-i", inputPath, "-x264-params", "keyint=8", "-vf", filters, "-preset", "veryfast", outputPath});
        }
        else {
            // The copy runs on a worker thread after one second; if it throws, the listener
            // gets an error.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        FileUtils.copyFile(inputPath, outputPath);
                        listener.onComplete(outputPath, outputStart);
                    } catch (Throwable e) {
                        listener.onError("Copy failed: " + e.getMessage());
                    }
                }
            }).start();
        }
    }

    /**
     * Starts a stacking job: stores both sources, their start offsets in seconds and the output
     * path, removes any existing output file, then probes the first source. Everything after that
     * runs in probeVideo's chain on the calling thread until runCommand.
     */
    public void setSources(String path1, float start1, String path2, float start2, String outputPath) {
        this.inputPath = path1;
        this.start1 = start1;
        this.inputPath2 = path2;
        this.start2 = start2;
        this.outputPath = outputPath;
        FileUtils.deleteExisting(outputPath);
        probeVideo(path1);
    }

    /**
     * Probes path and continues the chain. The first source goes into videoInfos[0] and the second
     * source is probed next; any other path goes into videoInfos[1] and stacking starts. The first
     * source is recognised by reference comparison with inputPath, not by string content. A
     * duration that is not positive at either step reports an error and stops.
     */
    void probeVideo(final String path) {
        VideoInfo.loadInfo(context, path, new VideoInfo.VideoInfoCallback() {
            @Override
            public void onInfo(VideoInfo info) {
                if(info.duration > 0) {
                    if(path == inputPath) {
                        videoInfos[0] = info;
                        probeVideo(inputPath2);
                    }
                    else {
                        videoInfos[1] = info;
                        startStacking();
                    }
                }
                else {
                    listener.onError("Cannot parse videos.");
                }
            }
        });
    }

    /**
     * Starts a scale job to width x height: stores the request, removes any existing output, then
     * reads the source info synchronously. If the duration is positive, the info goes into
     * videoInfos[0] and the duration field used for progress, and then prepareScaledOutput runs.
     */
    public void configureScale(String inputPath, int width, int height, String outputPath) {
        this.inputPath = inputPath;
        this.targetWidth = width;
        this.targetHeight = height;
        this.outputPath = outputPath;
        FileUtils.deleteExisting(outputPath);
        VideoInfo.loadInfo(context, inputPath, new VideoInfo.VideoInfoCallback() {
            @Override
            public void onInfo(VideoInfo info) {
                float duration = info.duration;
                if(duration > 0) {
                    videoInfos[0] = info;
                    VideoProcessor.this.duration = duration;
                    prepareScaledOutput();
                }
                else {
                    listener.onError("Cannot parse videos.");
                }
            }
        });
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Formats seconds as 00:MM:SS.cc for -ss, with hours always zero and minutes not wrapped:
     * 75.25 gives 00:01:15.25 and 3700 gives 00:61:40.00.
     */
    String formatTime(float time) {
        int sec = (int) time;
        int mm = sec / 60;
        sec = sec % 60;
        // Hundredths are truncated, not rounded: 1.999 gives .99.
        int mil = (int)((time - (int) time) * 100);
        return String.format("00:%02d:%02d.%02d", mm, sec, mil);
    }
}
