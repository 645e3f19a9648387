/*
 * Shows a Lottie effect filled with a user's photos inside a given container, acting as a Player
 * whose clock is wall time rather than a media stream. The constructor inflates the album layout
 * and overlay controls. setup merges photo URLs from one or two profiles into avatarQueue and asks
 * the profile client to prepare the effect. On success, showNextImage walks the queue, reusing
 * cached avatars or downloading them, and writes scaled JPEGs named img_0.jpg, img_1.jpg and so
 * on. startAnimation then has buildAnimation rewrite the effect's data.json to use those files,
 * and plays it. Start, pause, resume and stop mostly change the state code, the overlay controls
 * and the Lottie view, while elapsed time counts from elapsedBase.
 */
package app.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.views.OverlayController;
import com.tortefen.mykara.utils.LottieAnimationViewEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import app.image.ImageUtils;
import app.model2.ApiPaths;
import app.model2.Effect;
import app.model2.EffectManager;
import app.model2.Api;
import app.model2.UserProfile;
import app.json.SafeJsonObject;
import v9.AppConfig;
import app.storage.MediaCache;
import app.util2.AppHelper;
import app.util2.FileUtils;
import app.util2.VideoDownloader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class PlayerDirectVideo implements Player  {

    /**
     * Wall-clock origin for elapsed time. start() and seekToSeconds move it. Seeking to 12.5 s sets it
     * to now minus 12500 ms.
     */
    long elapsedBase;
    // 5 running, 6 paused, 10 stopped
    int state;
    /**
     * Set when preparation succeeds. After 15 s from this point, showNextImage stops collecting
     * once more than five images exist.
     */
    long loadStartTime;
    /**
     * totalSeconds and durationSeconds both receive setup's totalSeconds. buildAnimation extends
     * the timeline up to durationSeconds.
     */
    float totalSeconds;
    long eventTime;
    int eventCode;
    int eventWindowMs;

    float seekOffset=0;

    /**
     * Photo URLs still to fetch; showNextImage takes them from the end.
     */
    Vector<String> avatarQueue;
    /**
     * The effect's folder. Images are written under its images subfolder, and data.json is read
     * from and saved to it.
     */
    String basePath;
    /**
     * Collected local JPEGs in order. The count gives the next file number, so names run img_0,
     * img_1 and so on without gaps.
     */
    ArrayList<String> imageFiles;
    float durationSeconds;
    ViewGroup container;
    Context context;
    LottieAnimationViewEx lottieView;
    PlaybackListener listener;
    Effect project;
    View rootView;
    ImageView avatarView;
    Handler handler;
    ViewGroup controlsContainer;
    OverlayController controls;
    FrameLayout playbackEffectView;

    /**
     * Starts in state 2 with the clock base at construction time, so elapsed time counts from here
     * until start resets it.
     */
    public PlayerDirectVideo(Context context, ViewGroup container, PlaybackListener listener) {
        this.container=container;
        container.setBackgroundColor(Color.BLACK);
        this.context=context;
        this.listener=listener;
        state =2;
        // Bound to the looper of the thread running the constructor; updateControls posts to it
        // from other threads.
        handler=new Handler();
        elapsedBase=System.currentTimeMillis();
        rootView=LayoutInflater.from(context).inflate(R.layout.player_album_view,null);
        avatarView=(ImageView)rootView.findViewById(R.id.imgDefaultAvatar);
        playbackEffectView=(FrameLayout)rootView.findViewById(R.id.playbackEffect);
        controlsContainer=(ViewGroup)rootView.findViewById(R.id.overlay_controls);
        controls=new OverlayController(controlsContainer, new OverlayController.OverlayCallbacks() {
            @Override
            public void onReport() {
                // These callbacks read the field rather than the constructor argument, so once
                // release() sets it to null they stop notifying.
                if(PlayerDirectVideo.this.listener!=null) PlayerDirectVideo.this.listener.onFinished();
            }

            @Override
            public void onPlay() {
                // Play from the overlay only notifies the listener, and only when no state-5 sync
                // window is active. It changes neither the state nor the animation.
                if(!isRecentEvent(5) && PlayerDirectVideo.this.listener!=null){
                    PlayerDirectVideo.this.listener.onPlaying(PlayerDirectVideo.this);
                }
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSingLater() {
                if(PlayerDirectVideo.this.listener!=null) PlayerDirectVideo.this.listener.onSyncComplete();
            }

            @Override
            public void onSeekChanged(float value) {
            }
        });
        FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(params2);
        // The inflated view fills the container.
        container.addView(rootView);
    }





    // Collects the avatar images one by one, downloading those that are not cached yet.
    void showNextImage(){
        // Each call handles one URL and then calls itself, directly or from a download callback,
        // until the queue is empty or the time limit is hit. Both endings go to startAnimation.
        if(avatarQueue.size()==0){
            startAnimation();
        }else{
            // While exactly one image is collected, it is shown in avatarView as a preview for the
            // rest of the loading.
            if(imageFiles.size()==1){
                final String file=imageFiles.get(0);
                avatarView.setVisibility(View.VISIBLE);
                Bitmap bitmap=ImageUtils.loadBitmap(file);
                avatarView.setImageBitmap(bitmap);
            }
            // Example: 16 s after loading started, with six images collected, collection stops and
            // the remaining URLs are dropped. With five or fewer images, collection goes on past
            // 15 s.
            if(System.currentTimeMillis()-loadStartTime>15*1000 && imageFiles.size()>5){
                startAnimation();
                return;
            }
            // The last queued URL is taken first, so the queue is consumed in the reverse of the
            // order setup built it.
            final String url=avatarQueue.lastElement();
            avatarQueue.removeElementAt(avatarQueue.size()-1);
            final String clip= MediaCache.getAvatarPath(url);
            if(!AppHelper.isEmptyOrNull(clip)){
                // The file number is the current image count. With three images collected this
                // writes img_3.jpg, scaled to the effect's width and height.
                final String file=String.format("%s/images/img_%d.jpg",basePath,imageFiles.size());
                FileUtils.prepareFile(file);
                AppHelper.scaleAndSaveJpeg(clip,file,project.width,project.height);
                imageFiles.add(file);
                showNextImage();
            }else {
                VideoDownloader downloader = new VideoDownloader(context, url, new VideoDownloader.DownloadListener() {
                    @Override
                    public void onError(VideoDownloader downloaderListener, String message) {
                        // A failed download skips this URL and moves on to the next one.
                        showNextImage();
                    }

                    @Override
                    public void onComplete(VideoDownloader downloaderListener, String downloadedPath) {
                        try {
                            int size[] = {0, 0};
                            AppHelper.readImageSize(downloadedPath, size);
                            // Only a file whose dimensions can be read is moved into the avatar
                            // cache and used. Any exception here is swallowed, so the loop still
                            // advances.
                            if (size[0] > 0 && size[1] > 0) {
                                MediaCache.moveToAvatars(downloadedPath, url);
                                String clip = MediaCache.getAvatarPath(downloaderListener.url);
                                if (clip != null) {
                                    String file = String.format("%s/images/img_%d.jpg", basePath, imageFiles.size());
                                    FileUtils.prepareFile(file);
                                    AppHelper.scaleAndSaveJpeg(clip, file, project.width, project.height);
                                    imageFiles.add(file);
                                }
                            }
                        } catch (Throwable e){}
                        showNextImage();
                    }

                    @Override
                    public void onProgress(VideoDownloader downloader, int percent, int size) {

                    }
                });
                downloader.start();
            }
        }
    }

    public OverlayController getControls() {
        return controls;
    }

    /**
     * True when setSyncWindow was last called with this code less than its window ago. start,
     * pause and the overlay's play callback use it to hold back the matching event.
     */
    boolean isRecentEvent(int code){
        return eventCode==code && System.currentTimeMillis()-eventTime<eventWindowMs;
    }

    void startAnimation(){
        // With no images at all, the listener gets an error and no Lottie view is made, so
        // isBuffered stays false.
        if(imageFiles.size()==0){
            if(listener!=null) listener.onError(this,"no avatar");
            return;
        }
        // A single image is copied to img_1.jpg so that the animation always gets at least two
        // files.
        if(imageFiles.size()==1) {
            final String src=imageFiles.get(0);
            final String dst=String.format("%s/images/img_1.jpg",basePath);
            FileUtils.prepareFile(dst);
            FileUtils.copyFile(src,dst);
            imageFiles.add(dst);
        }

        // An exception while rewriting data.json is only printed; the effect is still played.
        try{
            buildAnimation(project,imageFiles);
        } catch (Throwable e){
            e.printStackTrace();
        }

        lottieView=new LottieAnimationViewEx(context);
        FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lottieView.setLayoutParams(params2);
        // Adding the view under the effect frame is what makes isBuffered true.
        EffectManager.playEffect(context,project,lottieView,false);
        playbackEffectView.addView(lottieView);
    }

    void showFallbackImage(){
        // Used when the effect could not be prepared. An empty Lottie view is still added, so
        // isBuffered turns true, and Glide shows the first queued photo instead.
        lottieView=new LottieAnimationViewEx(container.getContext());
        playbackEffectView.addView(lottieView);
        if(avatarQueue.size()>0) Glide.with(container.getContext()).load(avatarQueue.get(0)).apply(new RequestOptions()).into(avatarView);
    }


    // Rewrites the effect's data.json so that its image assets and layers use the collected avatar images.
    void buildAnimation(Effect project,ArrayList<String> avatarFiles){
        // The file is rewritten in place, so a later run reads the already rewritten assets and
        // layers.
        String path=project.getFilePath()+"/data.json";
        String dataStr=FileUtils.readTextFile(path);
        SafeJsonObject obj=SafeJsonObject.fromJsonString(dataStr);

        ArrayList<SafeJsonObject> assets=obj.readObjectList("assets");
        ArrayList<SafeJsonObject> layers=obj.readObjectList("layers");
        ArrayList<SafeJsonObject> images=new ArrayList<>();

        ArrayList<SafeJsonObject> composites=new ArrayList<>();
        ArrayList<SafeJsonObject> others=new ArrayList<>();

        ArrayList<SafeJsonObject> resources=new ArrayList<>();
        ArrayList<SafeJsonObject> result=new ArrayList<>();

        // Assets are split by id substring into "image_" slots, "comp_" compositions and all
        // others, which are kept as they are.
        for(SafeJsonObject asset:assets){
            String id=asset.readString("id");
            if(id.contains("image_")){
                resources.add(asset);
            }else if(id.contains("comp_")){
                composites.add(asset);
            }else{
                others.add(asset);
            }
        }
        // The sort compares strings, so image_10 comes before image_2.
        Collections.sort(resources, new Comparator<SafeJsonObject>() {
            @Override
            public int compare(SafeJsonObject o1, SafeJsonObject o2) {
                return o1.readString("id").compareTo(o2.readString("id"));
            }
        });

        // With more slots than files, only the first avatarFiles.size() slots are kept. For
        // example, 8 slots and 3 files keep the first 3 after sorting.
        if(resources.size()>avatarFiles.size()){
            for (int i=0;i<resources.size();i++) {
                SafeJsonObject asset=resources.get(i);
                if(i<avatarFiles.size()) {
                    images.add(asset);
                }else break;
            }
        }else{
            // Otherwise every slot is kept. Extra entries are cloned from the first image slot with ids
            // image_N and files img_N.jpg.
            images.addAll(resources);
            int index=resources.size();
            SafeJsonObject prototype=resources.isEmpty()?null:resources.get(0);
            // No clones are made when the effect has no image slot at all.
            while(prototype!=null && index<avatarFiles.size()){
                String id=String.format("image_%d",index);
                String path2=String.format("img_%d.jpg",index);
                SafeJsonObject imageObj=SafeJsonObject.fromObjectMap(prototype.toMap());
                imageObj.putStringOrRemove(id,"id");
                imageObj.putStringOrRemove(path2,"p");
                images.add(imageObj);
                index++;
            }
        }
        int imageIndex=0;
        // Top-level image layers are pointed at the kept images in turn, wrapping around. With 2
        // images, five image layers get images 0, 1, 0, 1, 0. Other layers pass through unchanged.
        for(SafeJsonObject layer:layers){
            String refId=layer.readString("refId");
            if(refId!=null && refId.contains("image_")){
                SafeJsonObject image=images.get(imageIndex);
                String id=image.readString("id");
                SafeJsonObject clip=SafeJsonObject.fromObjectMap(layer.toMap());
                imageIndex++;
                if(imageIndex>=images.size())imageIndex=0;
                clip.putStringOrRemove(id,"refId");
                result.add(clip);
            }else {
                result.add(layer);
            }
        }

        // The effect's length in seconds is its out frame divided by its frame rate; for example,
        // op 300 at fr 30 gives 10 s.
        float frameRate=obj.readFloat("fr");
        float effectTime=obj.readInt("op")/frameRate;
        // When the effect is shorter than the target and the target is under 1200 s, layers are
        // appended after the effect's end. They are taken from the current list in turn, and each
        // keeps its own ip-to-op length.
        if(effectTime<durationSeconds && durationSeconds<1200) {
            ArrayList<SafeJsonObject> other=new ArrayList<>();
            for(SafeJsonObject layer:result){
                layer=SafeJsonObject.wrapJson(layer);
                other.add(layer);
            }

            int index=0;
            float sliceTime=effectTime;
            while(sliceTime<durationSeconds) {
                SafeJsonObject layer=other.get(index);
                layer=SafeJsonObject.wrapJson(layer);
                index++;
                if(index>=other.size())index=0;
                // Example: at fr 30, with a 10 s effect and a first layer spanning frames 0 to 90,
                // the copy gets ip 300 and op 390, and sliceTime becomes 13 s. The next copy
                // starts at frame 390, and so on until sliceTime reaches the duration.
                int start=(int) (sliceTime*frameRate);
                int loop=layer.readInt("ip");
                loop=layer.readInt("op")-loop;
                layer.putInt(start,"ip");
                layer.putInt(start+loop,"op");
                sliceTime=(start+loop)/frameRate;
                result.add(layer);
            }

        }


        // Inside each composition, image layers are reassigned the same way, with the counter
        // restarting at the first image for every composition.
        for(SafeJsonObject composite: composites){
            ArrayList<SafeJsonObject> layers2=composite.readObjectList("layers");
            if(layers2.size()>0) {
                int index=0;
                ArrayList<SafeJsonObject> newLayers=new ArrayList<>();
                for (SafeJsonObject layer : layers2) {
                    String refId=layer.readString("refId");
                    if(refId!=null && refId.contains("image_")) {
                        SafeJsonObject image=images.get(index);
                        String id=image.readString("id");
                        SafeJsonObject clip=SafeJsonObject.wrapJson(layer);
                        index++;
                        if(index>=images.size())index=0;
                        clip.putStringOrRemove(id,"refId");
                        newLayers.add(clip);
                    }else{
                        newLayers.add(layer);
                    }
                }
                composite.putSafe(SafeJsonObject.toJsonArray(newLayers),"layers");
            }
        }

        obj=SafeJsonObject.wrapJson(obj);
        // The assets list is rebuilt with images first, then compositions, then the rest.
        images.addAll(composites);
        images.addAll(others);
        obj.putSafe(SafeJsonObject.toJsonArray(images),"assets");
        obj.putSafe(SafeJsonObject.toJsonArray(result),"layers");
        FileUtils.prepareFile(path);
        obj.saveToPath(path);
    }

    @Override
    public boolean isBuffered() {
        // True once startAnimation or showFallbackImage has created a Lottie view.
        return lottieView!=null;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public boolean hasError() {
        return false;
    }

    @Override
    public float getElapsedTimeInSeconds() {
        // Pure wall time since elapsedBase. pause and resume leave elapsedBase alone, so the value
        // keeps advancing while paused.
        return (System.currentTimeMillis()-elapsedBase)/1000f;
    }

    @Override
    public float getDurationInSeconds() {
        return 1000;
    }

    @Override
    public void setSyncWindow(int code, int time) {
        eventCode=code;
        eventWindowMs=time;
        eventTime=System.currentTimeMillis();
    }

    @Override
    public void seekToSeconds(float seconds) {
        AppHelper.logError("seek "+name()+" to "+seconds);
        // Seeks within half a second of the current time are ignored. At 20.2 s, a seek to 20.6 s
        // does nothing, while a seek to 21.0 s moves the base. Only the clock moves; the Lottie
        // view is not touched here.
        if(Math.abs(getElapsedTimeInSeconds()-seconds)<0.5){
            return;
        }
        elapsedBase=System.currentTimeMillis()-(int)((seconds)*1000);
    }

    @Override
    public boolean isRunning() {
        return state== 5;
    }

    @Override
    public boolean isPausing() {
        return false;
    }

    @Override
    public String name() {
        return "PlayerDirectVideo";
    }

    @Override
    public void destroy() {
        // Dropping the reference makes isBuffered false again; the view itself stays in the
        // layout.
        if(lottieView!=null) {
            lottieView.cancelAnimation();
            lottieView=null;
        }
    }

    public void loadProject(final Context context, Effect project,final app.callbacks.StatusCallback callback){
        // The effect is registered with the current profile's client before it is prepared.
        AppConfig.getCurrentProfile().client.addEffect(project);

        AppConfig.getCurrentProfile().client.prepareEffect(context, project, new Api.StatusCallback() {
                    @Override
                    public void onResult(int code, String error) {
                        // Only ApiPaths.stateActive counts as success (status 1). Any other code
                        // is passed on as status 0 with the error text.
                        if(code== ApiPaths.stateActive){
                            callback.onStatus(1,null);
                        }else {
                            callback.onStatus(0, error);
                        }
                    }
                }
        );
    }

    public void setup(final Effect project, float totalSeconds, UserProfile user, UserProfile user2) {
        this.project=project;
        project.markDone();
        this.totalSeconds=totalSeconds;
        this.basePath=this.project.getFilePath();
        this.durationSeconds=totalSeconds;
        this.avatarQueue =new Vector<>();
        this.imageFiles =new ArrayList<>();

        Vector<String> avatars=new Vector<>();
        Vector<String> avatars2=new Vector<>();
        // user is read without a null check; user2 may be null.
        if(user.getPhotos().size()>0){
            avatars.addAll(user.getPhotos());
        }

        // With two photo sets, the shorter one is padded with randomly chosen repeats of its own
        // photos until both are the same length. For example, 2 and 5 photos become 5 and 5.
        if(user2!=null && user2.getPhotos().size()>0){
            avatars2.addAll(user2.getPhotos());
            while(avatars.size()>0 && avatars.size()<avatars2.size()){
                int index=AppHelper.randomInt(avatars.size());
                avatars.add(avatars.get(index));
            }

            while(avatars2.size()>0 && avatars2.size()<avatars.size()){
                int index=AppHelper.randomInt(avatars2.size());
                avatars2.add(avatars2.elementAt(index));
            }
        }

        // Each round takes one photo from the end of each set, so the queue alternates between the
        // two users. The size check comes after each round, so the queue can pass 40: with two
        // long sets it stops at 42, and with one at 41.
        do{
            if(avatars.size()>0) {
                String url = avatars.lastElement();
                avatars.removeElementAt(avatars.size()-1);
                avatarQueue.add(url);
            }
            if(avatars2.size()>0) {
                String url = avatars2.lastElement();
                avatars2.removeElementAt(avatars2.size()-1);
                avatarQueue.add(url);
            }
        }while (avatarQueue.size()<=40 && !(avatars.size()==0 && avatars2.size()==0));



        // The user's thumbnail is shown right away while the effect is prepared.
        if(!AppHelper.isEmptyOrNull(user.getAvatarThumb())){
            Glide.with(container.getContext()).load(user.getAvatarThumb()).apply(new RequestOptions()).into(avatarView);
        }

        loadProject(this.context, project, new app.callbacks.StatusCallback() {
            @Override
            public void onStatus(int code, String error) {
                // Success starts image collection and its 15 s clock; failure falls back to a
                // static photo.
                if(code==1){
                    loadStartTime=System.currentTimeMillis();
                    showNextImage();
                }else{
                    showFallbackImage();
                }
            }
        });
    }

    @Override
    public void release() {
        // The overlay callbacks also stop reaching the listener, since they read this field.
        listener=null;
    }

    @Override
    public boolean isStopped() {
        return state== 10 || state==99;
    }



    @Override
    public void pause() {
        AppHelper.logErrorWithTag("PlayerDirectVideo","pause 0");
        // A repeated pause only refreshes the controls and sends nothing.
        if(state== 6 ){
            updateControls();
            return;
        }
        state= 6;
        AppHelper.logErrorWithTag("PlayerDirectVideo","pause 1");
        try{
            updateControls();
        }catch (Throwable e){
            e.printStackTrace();
        }
        AppHelper.logErrorWithTag("PlayerDirectVideo","pause 2");
        // onPaused is held back while a state-6 sync window from setSyncWindow is active.
        if(!isRecentEvent(6)) {
            if(listener!=null) {
                listener.onPaused(this);
            }
            AppHelper.logErrorWithTag("" + name(), "sending event: " + eventCode);
        }else{
            AppHelper.logErrorWithTag("" + name(), "rejecting: " + eventCode);
        }
        AppHelper.logErrorWithTag("PlayerDirectVideo","pause 3");
        if(lottieView!=null) {
            lottieView.pauseAnimation();
        }
    }

    void updateControls(){
        // Off the main thread, the update is posted to the constructor's handler. The posted task
        // reads state when it runs, not when it was posted.
        if(AppHelper.isMainThread()){
            controls.setState(state);
        }else handler.post(new Runnable() {
            @Override
            public void run() {
                controls.setState(state);
            }
        });
    }

    @Override
    public void resume() {
        // Resume sends no listener event and does not check the current state.
        this.state= 5;
        updateControls();
        AppHelper.logErrorWithTag("PlayerDirectVideo","resume");
        if(lottieView!=null) {
            lottieView.resumeAnimation();
        }
    }

    @Override
    public void start() {
        AppHelper.logErrorWithTag("PlayerDirectVideo","start");
        // Starting while already running only refreshes the controls and leaves the clock
        // unchanged.
        if(state== 5){
            controls.setState(state);
            return;
        }
        this.state= 5;
        controls.setState(this.state);
        if(!isRecentEvent(5) && listener!=null) {
            listener.onPlaying(this);
        }
        // The clock restarts at zero on every start from a non-running state, after the listener
        // has been told.
        elapsedBase=System.currentTimeMillis();
        if(lottieView!=null) {
            lottieView.playAnimation();
        }
    }

    @Override
    public void stop() {

        AppHelper.logErrorWithTag("PlayerDirectVideo","stop");
        // Stop cancels the animation but keeps the view, so isBuffered stays true.
        this.state= 10;
        controls.setState(this.state);
        if(lottieView!=null) {
            lottieView.cancelAnimation();
        }
    }



    @Override
    public String getErrorString() {
        return null;
    }

}
