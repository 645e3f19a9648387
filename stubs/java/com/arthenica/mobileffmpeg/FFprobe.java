// Stand-in for mobile-ffmpeg (not served): hands each command to Debian's ffprobe.
package com.arthenica.mobileffmpeg;

public class FFprobe {

    public static int execute(String[] arguments) {
        return Config.run("ffprobe", arguments, Config.nextExecutionId.incrementAndGet());
    }

    public static int execute(String command) {
        return execute(Config.parseArguments(command));
    }
}
