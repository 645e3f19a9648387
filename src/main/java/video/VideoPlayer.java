/*
 * Builds a concrete player for a PlayerType: LIVE_STREAM gives a LiveStreamPlayer, and the default
 * branch throws IllegalArgumentException.
 */
package video;

public abstract class VideoPlayer {

    public static VideoPlayer create(PlayerType playerType) {
        switch (playerType) {
            case LIVE_STREAM:
                return new LiveStreamPlayer();
            default:
                throw new IllegalArgumentException("Unknown VideoPlayer :" + playerType);
        }
    }

    public enum PlayerType {
        LIVE_STREAM
    }

}
