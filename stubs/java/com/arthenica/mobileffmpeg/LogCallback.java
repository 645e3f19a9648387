// Stand-in for mobile-ffmpeg (not served): receives ffmpeg's log lines.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
