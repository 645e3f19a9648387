// Stand-in for mobile-ffmpeg (not served): called when an asynchronous command ends.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
