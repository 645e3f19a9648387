package support;

/**
 * Camera settings shared by the selfie recorder.
 */
public class CameraConfig {

    public enum CameraFacing {
        FRONT, BACK
    }
}
