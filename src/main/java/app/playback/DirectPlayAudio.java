/*
 * Plays one audio source through an Android MediaPlayer and reports its progress to a
 * PlaybackListener through the Player interface. loadAudio builds the player, wires its callbacks
 * and starts asynchronous preparation; those callbacks and the control methods share the int state
 * code and the timing fields. Elapsed time is estimated by holding the last known position in
 * seekOffset and adding the wall-clock time since playStart. loadAudio must run before start,
 * pause, resume, stop, seekToSeconds or isRunning, because they use player directly, and destroy
 * sets player back to null.
 */
package app.playback;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.tortefen.mykara.R;

import java.io.File;
import java.io.FileInputStream;

import app.util2.AppHelper;

public class DirectPlayAudio implements Player {

    /**
     * Last known position in seconds. It is the base to which running time is added, and it is the
     * value reported while not playing.
     */
    float seekOffset = 0;
    /**
     * Kept so that a volume set before preparation is applied once the player is prepared.
     */
    float volume=1.0f;
    Context context;
    MediaPlayer player;
    PlaybackListener listener;
    /**
     * Latest percentage, 0 to 100, from the buffering callback.
     */
    float bufferPercent;
    // 3 buffering, 4 ready, 5 running, 6 paused, 10 stopped, 99 error
    int state;
    /**
     * Set by setSyncWindow. isRecentEvent compares a code against eventCode and checks that less
     * than eventWindowMs has passed since eventTime.
     */
    int eventCode,eventWindowMs;
    /**
     * startTime marks when loadAudio began wiring the player, for the error filter's 5000 ms grace
     * period.
     */
    long startTime,eventTime;
    /**
     * Guards getDurationInSeconds, which returns 0 until the prepared callback sets this.
     */
    boolean prepared;
    /**
     * Wall-clock ms at which seekOffset was last captured.
     */
    long playStart = 0;

    public DirectPlayAudio(Context context, PlaybackListener listener){
        this.context=context;
        this.listener=listener;
        prepared=false;
    }

    /**
     * Paths beginning with "http" are handed to the player as a URI. Any other string is opened as
     * a local file.
     */
    public void loadAudio(final String path, final boolean autoPlay){

        AppHelper.logError("Play audio setVideoLink: "+path);
        state=3;
        player = new MediaPlayer();
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // Buffering end moves the state to ready (4) and buffering start moves it back to
                // 3. Returning false leaves these info events unhandled.
                if(what== MediaPlayer.MEDIA_INFO_BUFFERING_END){
                    state=4;
                    if(listener!=null){
                        listener.onReady(DirectPlayAudio.this);
                    }
                }else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START){
                    state=3;
                    if(listener!=null){
                        listener.onBuffering(DirectPlayAudio.this);
                    }
                }
                return false;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                bufferPercent=percent;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                // Store the position reached by the seek, so a paused player reports it and the
                // running estimate restarts from it.
                seekOffset=mediaPlayer.getCurrentPosition()/1000.0f;
                playStart =System.currentTimeMillis();
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // With autoPlay, start() sends onPlaying only when no state-5 sync window is
                // active, and the check below sends it only when one is. So one onPlaying results
                // either way, unless the window ends between the two checks.
                if(autoPlay){
                    state=5;
                    prepared=true;
                    mediaPlayer.setVolume(volume,volume);
                    start();
                    if(isRecentEvent(5) && listener!=null){
                        listener.onPlaying(DirectPlayAudio.this);
                    }
                }else{
                    // Without autoPlay the player waits in the ready state for start().
                    state=4;
                    prepared=true;
                }

            }
        });
        // Taken just before the error listener is set and preparation begins.
        startTime=System.currentTimeMillis();

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // errors of this kind right after loading are ignored
                if(what==-38){
                    // Within 5000 ms of startTime the handler returns true. That marks the error
                    // as handled, so MediaPlayer does not go on to call the completion listener.
                    if(System.currentTimeMillis()-startTime<5000){
                        return true;
                    }
                }
                if(listener!=null){
                    AppHelper.logError("hatAudio error: w: "+what+" extra: "+extra);
                    // Only these error kinds reach the listener and set state 99. Returning false
                    // lets MediaPlayer continue to the completion listener.
                    if(what==MediaPlayer.MEDIA_ERROR_IO || what==MediaPlayer.MEDIA_ERROR_UNKNOWN || what==MediaPlayer.MEDIA_ERROR_UNSUPPORTED || what==MediaPlayer.MEDIA_ERROR_TIMED_OUT
                            ||what==MediaPlayer.MEDIA_ERROR_SERVER_DIED
                            ){
                        listener.onError(DirectPlayAudio.this,context.getString(R.string.music_not_available));
                        state= 99;
                        return false;
                    }
                }
                return false;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Reached at the end of playback, and also after an error whose handler returned
                // false, which turns state 99 into 10.
                state= 10;
                AppHelper.logError("PlayerDirectVideoAudioOnly ended");
                if(listener !=null){
                    AppHelper.logError("PlayerDirectVideoAudioOnly ended 1");
                    listener.onStopped(DirectPlayAudio.this);
                }
            }
        });
        try{
            AppHelper.logError("Play audio: "+path);
            if(path.indexOf("http")==0){
                player.setDataSource(context, Uri.parse(path));
            }else{
                File src=new File(path);
                // The descriptor is handed to MediaPlayer before the stream is closed.
                FileInputStream fis=new FileInputStream(src);
                player.setDataSource(fis.getFD());
                fis.close();
            }

            // Preparation continues in the background. The prepared callback or the error callback
            // takes over from here.
            player.prepareAsync();
        }catch (Exception e){
            e.printStackTrace();
            // Failures such as a missing file or a bad URI end here with state 99 and one onError.
            state= 99;
            if(listener!=null){
                listener.onError(DirectPlayAudio.this,context.getString(R.string.music_not_available));
            }
        }
    }

    public void setVolume(float volume) {
        try{
            this.volume=volume;
            if(player!=null) {
                player.setVolume(volume, volume);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * True when setSyncWindow was last given this code less than its window ago, for example code
     * 5 with window 500 set 200 ms earlier. Callers use it to hold back the matching listener
     * event.
     */
    boolean isRecentEvent(int code){
        return eventCode==code && System.currentTimeMillis()-eventTime<eventWindowMs;
    }

    @Override
    public boolean isBuffering() {
        return state==3;
    }

    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public void destroy() {
        try{
            if(player!=null){
                // stop throws IllegalStateException in states where stopping is not allowed.
                // Catching it still lets release run.
                try{
                    player.stop();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
                player.release();
                player=null;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    @Override
    public boolean isPausing() {
        return state== 6;
    }

    @Override
    public float getDurationInSeconds() {
        try {
            // getDuration gives milliseconds, so 185000 becomes 185.0 s.
            if(prepared) {
                return player.getDuration() / 1000f;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public float getElapsedTimeInSeconds() {
        // When not playing, returns the stored offset: the position at pause, or the seek position
        // after a seek completes.
        if(!isRunning()){
            return seekOffset;
        }
        // The first reading while running sets the baseline from the player's position.
        if(seekOffset==0){
            seekOffset= player.getCurrentPosition()/1000.0f;
            playStart =System.currentTimeMillis();
        }
        float elapsed= player.getCurrentPosition()/1000.0f;
        // Example: seekOffset is 10.0 s, set 300 ms ago, and the player still reports 10.0 s, so
        // 10.3 s is returned. Once the player reports 10.5 s, that becomes the new offset and the
        // clock restarts from it.
        if(elapsed>seekOffset){
            seekOffset=elapsed;
            playStart =System.currentTimeMillis();
            elapsed=seekOffset;
        }else{
            elapsed=seekOffset+(System.currentTimeMillis()- playStart)/1000f;
        }
        return elapsed;
    }


    @Override
    public void setSyncWindow(int code, int time) {
        eventCode=code;
        eventWindowMs=time;
        eventTime=System.currentTimeMillis();
    }

    @Override
    public void seekToSeconds(float seconds){
        AppHelper.logError("master seek: "+seconds);
        // A seek to zero is skipped while the reported time is already zero.
        if(seconds==0 && getElapsedTimeInSeconds()==0){
            return;
        }
        // Seconds are truncated to whole milliseconds, so 12.7505 s becomes 12750 ms.
        player.seekTo((int)(seconds*1000));
    }
    @Override
    public boolean isRunning() {
        // Reads MediaPlayer.isPlaying, so the player must have been created by loadAudio and not
        // yet destroyed.
        return player.isPlaying();
    }

    @Override
    public boolean isBuffered() {
        // Every state from buffering onward counts, except error. Before loadAudio the state is 0,
        // so this is false.
        return state>=3 && state!=99;
    }

    @Override
    public void release() {
        // Only drops the listener; the MediaPlayer stays allocated until destroy.
        listener=null;
    }

    @Override
    public boolean isStopped() {
        return state== 10 || state==99;
    }

    @Override
    public void pause() {
        state= 6;
        // The offset is taken while the MediaPlayer is still playing, so isRunning is true and the
        // running estimate is stored. After player.pause() the getter would only return the old
        // offset.
        seekOffset=getElapsedTimeInSeconds();
        player.pause();
        if(!isRecentEvent(6) && listener!=null) {
            listener.onPaused(this);
        }
    }

    @Override
    public void resume() {
        state= 5;
        // Restarting the clock makes the estimate continue from the offset stored by pause.
        playStart =System.currentTimeMillis();
        player.start();
        if(!isRecentEvent(5) && listener!=null) {
            listener.onPlaying(this);
        }
    }

    @Override
    public void start() {
        player.setLooping(false);
        player.start();
        state= 5;
        if(!isRecentEvent(5) && listener!=null) {
            listener.onPlaying(this);
        }
    }

    @Override
    public void stop() {
        // State 10 makes isStopped true. No listener call is made here.
        state= 10;
        player.stop();
    }

    @Override
    public String getErrorString() {
        return null;
    }

    @Override
    public String name() {
        return "DirectPlayAudio";
    }
}
