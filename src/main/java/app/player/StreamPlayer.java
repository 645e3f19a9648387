/*
 * Declares a streaming player's controls: configuration, a listener for received data, start,
 * stop, pause and resume, plus position and duration queries.
 */
package app.player;

/**
 * StreamPlayer: trình phát dữ liệu dạng luồng
 */
public interface StreamPlayer {

    public void setDataListener(DataListener dataListener);

    public void configure(int sampleRate, boolean bigEndian, boolean bitPerSample, boolean b);

    public void stop();

    public void pause();

    public void resume();

    public void start();

    public int getPosition();

    public int getDuration();

}
