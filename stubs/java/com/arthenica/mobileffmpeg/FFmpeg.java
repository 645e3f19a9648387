// Stand-in for mobile-ffmpeg (not served): hands each command to Debian's ffmpeg.
package com.arthenica.mobileffmpeg;

public class FFmpeg {

    public static int execute(String[] arguments) {
        return Config.run("ffmpeg", arguments, Config.nextExecutionId.incrementAndGet());
    }

    public static int execute(String command) {
        return execute(Config.parseArguments(command));
    }

    public static long executeAsync(final String[] arguments, final ExecuteCallback callback) {
        final long executionId = Config.nextExecutionId.incrementAndGet();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int rc = Config.run("ffmpeg", arguments, executionId);
                if (callback != null) callback.apply(executionId, rc);
            }
        }, "ffmpeg-" + executionId);
        thread.start();
        return executionId;
    }

    public static long executeAsync(String command, ExecuteCallback callback) {
        return executeAsync(Config.parseArguments(command), callback);
    }

    public static void cancel() {
        Config.cancelAll();
    }

    public static void cancel(long executionId) {
        Config.cancel(executionId);
    }
}
