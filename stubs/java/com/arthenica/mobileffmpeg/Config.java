// Stand-in for mobile-ffmpeg (not served): log settings and the output of the last command.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    /**
     * The level is only stored and filters nothing in this stub; every output line reaches the
     * callback as AV_LOG_INFO.
     */
    static volatile Level logLevel = Level.AV_LOG_INFO;
    static volatile LogCallback logCallback;
    static volatile String lastCommandOutput = "";
    static final AtomicLong nextExecutionId = new AtomicLong(3000);
    static final ConcurrentHashMap<Long, Process> running = new ConcurrentHashMap<>();

    public static void setLogLevel(Level level) {
        logLevel = level;
    }

    public static Level getLogLevel() {
        return logLevel;
    }

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    /**
     * Runs Debian's ffmpeg or ffprobe with the arguments; its output (stdout and stderr) becomes
     * the last command output and each line goes to the log callback. 255 means cancelled.
     */
    static int run(String program, String[] arguments, long executionId) {
        List<String> command = new ArrayList<>();
        command.add(program);
        // For ffmpeg this adds -y and -nostdin, so existing output files are overwritten without a
        // prompt, whereas the library runs only the arguments it is given.
        if (program.equals("ffmpeg")) {
            command.add("-y");
            command.add("-nostdin");
        }
        command.addAll(Arrays.asList(arguments));
        StringBuilder output = new StringBuilder();
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectErrorStream(true);
            builder.redirectInput(new File("/dev/null"));
            Process process = builder.start();
            running.put(executionId, process);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    LogCallback callback = logCallback;
                    if (callback != null) {
                        callback.apply(new LogMessage(executionId, Level.AV_LOG_INFO, line + "\n"));
                    }
                }
            }
            int rc = process.waitFor();
            boolean cancelled = running.remove(executionId) == null;
            lastCommandOutput = output.toString();
            return cancelled ? RETURN_CODE_CANCEL : rc;
        } catch (Exception e) {
            running.remove(executionId);
            lastCommandOutput = output.append(e).toString();
            return 1;
        }
    }

    static void cancel(long executionId) {
        Process process = running.remove(executionId);
        if (process != null) process.destroy();
    }

    static void cancelAll() {
        for (Long id : new ArrayList<>(running.keySet())) {
            cancel(id);
        }
    }

    /**
     * Splits a command line into arguments; double or single quotes group words.
     */
    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0;
                else current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) arguments.add(current.toString());
        return arguments.toArray(new String[0]);
    }
}
