/*
 * Shows a live Android camera preview inside a parent layout and exposes it through the Player
 * interface, where recording is tracked only through a state code and a flag. The constructor adds
 * this view and two bar views to the parent. surfaceCreated then calls initCamera, which opens the
 * camera chosen by the camera_front config and picks a preview size with bestPreviewSize. A
 * CountingThread then hands off to the UI thread, which sets the camera parameters, starts the
 * preview and calls layoutPreview to size and crop the view. configure must set the requested size
 * before the surface is created, because size choice and layout divide by it.
 */
package app.selfie;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.util.CountingThread;

import java.util.List;
import java.util.Vector;

import com.dd.plist.NSNumber;

import app.util2.FileUtils;
import app.util2.AppHelper;
import v9.AppConfig;
import app.playback.Player;

@SuppressWarnings({ "deprecation", "unused" })
public class SelfieCameraView extends SurfaceView implements SurfaceHolder.Callback, Player {
	// Opened in initCamera; initCamera (before reopening) and destroyCamera release it and set it
	// to null.
	private Camera camera;

	// Player status code read by the is* methods: 3 buffering, 4 preview started, 5 running, 6
	// paused, 10 stopped, 99 error; pause and resume only move between 5 and 6.
	int state;

	boolean initialized;
	boolean useAvi = false;

	private float elapsedSeconds;
	boolean recording;
	boolean destroyed;

	public int cropX;
	public int cropY;

	// True while destroyCamera runs; layoutPreview checks it after its sleep and skips all layout
	// while it is set.
	boolean releasing = false;

	float aspectRatio = 1;
	int pendingFlag = 0;
	
	// Static so previewAspectRatio can work without an instance; filled by initCamera or by
	// previewAspectRatio's temporary camera open.
	public static List<Size> availableSizes;

	boolean pendingSwitch;
	// switchCamera refuses to switch until 1000 ms (2500 ms on API 28+) have passed since this
	// time.
	long lastStartMillis = 0;

	boolean hasAudio;

	boolean overlayEnabled;
	
	// Added to the parent in the constructor; layoutPreview sizes them for the margins around the
	// preview box but ends by hiding them.
	View leftBar;
	View rightBar;
	
	@Override
	public boolean isPausing(){
		return state == 6;
	}
	
	@Override
	public boolean hasError(){
		return state == 99;
	}

	public float getBufferredTimeInSeconds(){
		return elapsedSeconds;
	}

	String capturedFilePath;

	public String getCapturedFilePath(){
		return capturedFilePath;
	}
	
	private long timestampB = 0;
	private long timestampC = 0;
	private long timestampD = 0;
	
	private volatile long lastFrameTime = 0;
	private long frameTimeG = 0;
	
	private long frameCounter = 0;
	int frameRate; 

	private long frameTimeJ = 0;

	Activity activity;
	int requestedWidth;
	int requestedHeight;

	// True unless configure received an output path; switchCamera works only while it is true, and
	// the constructor defaults it to true.
	boolean hasOutputPath;
	
	public boolean isFrontCamera(){
		return AppConfig.getConfigBool("camera_front");
	}
	
	// Sets the frame rate to 30, which the UI-thread step of initCamera later passes to
	// setPreviewFrameRate; it must run before that step, which it does on the worker thread.
	private synchronized void resetCounters(){
		frameCounter = 0;
		frameRate = 30;
		
		if (hasOutputPath){
			return;
		}
	}

	// Holds the facing constant from the camera_front config; initCamera passes it to Camera.open
	// as the camera id, and both orientation methods pass it to getCameraInfo.
	int cameraId;
	
	// Returns before the preview starts: sizes are read and chosen here, but parameters are
	// applied later on the UI thread, so state becomes 4, or 99 on failure, only after that posted
	// step runs.
	void initCamera(){
		lastStartMillis = System.currentTimeMillis();

		AppHelper.logErrorWithTag("selfie", "init camera start");
		
		cameraId = AppConfig.getConfigBool("camera_front")? Camera.CameraInfo.CAMERA_FACING_FRONT: Camera.CameraInfo.CAMERA_FACING_BACK;
		
		// A camera that is still open is released first, because Camera.open fails while the
		// device is held.
		if (camera != null){
			camera.stopPreview();

			camera.setPreviewCallback(null);
			
			camera.release();
			camera = null;
		}
		
		camera = Camera.open(cameraId);
		
		availableSizes = camera.getParameters().getSupportedPreviewSizes();

		if (hasOutputPath){
			readyToStart = false;
		}
		
		for (Size s: availableSizes){
			Log.e("selfie", s.width + "/" + s.height);
		}
		
		// This catch covers only size selection and starting the thread; failures inside the
		// posted UI step are caught there and set state 99 instead.
		try {
			if (availableSizes != null){
				previewSize = bestPreviewSize(availableSizes, requestedWidth, requestedHeight);
			}
			
			new CountingThread(new Runnable() {
				@Override
				public void run() {
					resetCounters();
					refreshPreview();
					
					// Parameters, preview display and layout are applied on the UI thread because
					// layoutPreview changes this view's layout params and position.
					activity.runOnUiThread(new Runnable() {
		                 @Override
		                 public void run() {
							try{
								configureCameraParameters();
								
								Camera.Parameters parameters = camera.getParameters();
								
								// A size the camera rejects makes setParameters throw, which lands
								// in the catch below and sets state 99.
								parameters.setPreviewSize(previewSize.width, previewSize.height);
								
								parameters.setPreviewFrameRate(frameRate);
								
								camera.setParameters(parameters);
								
								camera.setPreviewDisplay(holder);
								camera.startPreview();

								previewRunning = true;
								
								layoutPreview();
								
								state = 4;
								
								recording = false;
							}
							catch(Throwable t){
								t.printStackTrace();
								
								state = 99;
							}
		                 }
					});
				}
			}).start();
		}
		catch (Exception e){
			e.printStackTrace();
			
			Log.d("selfie", "Error starting camera preview: "
				+ e.getMessage());
		}

		AppHelper.logErrorWithTag("selfie", "init camera end");
	}

	private Camera.Size previewSize;

	private void markDestroying(){
		destroyed = true;
	}
	
	// Stops and releases the camera, paints the parent black and removes this view from it; any
	// throwable is printed and swallowed, and then releasing stays true, so later layoutPreview
	// calls return early.
	public void destroyCamera(){
		try{
			releasing = true;
			
			AppHelper.logErrorWithTag("selfie", "destroyCamera start");

			markDestroying();
			
			if (camera != null){
				camera.stopPreview();
				camera.release();

				camera = null;
			}

			parentView.setBackgroundColor(0xFF000000);
			
			((ViewGroup)parentView).removeView(this);

			AppHelper.logErrorWithTag("selfie", "destroyCamera end");
			
			releasing = false;
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}

	@Override
	public void destroy() {
		destroyCamera();
	}

	View parentView;

	SurfaceHolder holder;

	boolean previewRunning;
	
	// The parent must be a ViewGroup, and layoutPreview later casts this view's params to
	// FrameLayout params. The constructor also creates the selfie folder on external storage and
	// points capturedFilePath at selfie.mp4 there, since useAvi is false.
	public SelfieCameraView(final Activity activity, final View parent, boolean overlayEnabled){
		super(activity);
		
		this.overlayEnabled = overlayEnabled;
		
		this.activity = activity;
		this.parentView = parent;
		
		initialized = false;
		
		this.camera = null;
		
		holder = getHolder();
		
		holder.addCallback(this);
		// Push buffers are required for camera preview on old API levels; newer ones ignore the
		// setting.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		previewRunning = false;
		
		// Both flags off keep the surface behind the window content instead of above it.
		setZOrderMediaOverlay(false);	
		setZOrderOnTop(false);
		
		hasOutputPath = true;
		
		((ViewGroup)parent).addView(this);
		
		leftBar = new View(getContext());
		rightBar = new View(getContext());
		
		((ViewGroup)parent).addView(leftBar);
		((ViewGroup)parent).addView(rightBar);
		
		leftBar.setBackgroundColor(0xA0FF0000);
		rightBar.setBackgroundColor(0xA0FF0000);
		
		leftBar.setVisibility(View.GONE);
		rightBar.setVisibility(View.GONE);
		
		state = 0;

		recording = false;

		// Example: for package p this gives <external storage>/Android/data/p/files/selfie.
		String baseDir = Environment.getExternalStorageDirectory()
				+ "/Android/data/" + activity.getPackageName() + "/files/selfie";
		
		FileUtils.createDirectory(baseDir);
		
		if (useAvi){
			capturedFilePath = baseDir + "/selfie.avi";
		}
		else{
			capturedFilePath = baseDir + "/selfie.mp4";
		}
		
		readyToStart = true;
	}

	// Moves the view to y = croptY and stores the opposite as cropY, matching layoutPreview's
	// setY(-cropY): croptY -120 gives cropY 120.
	public void setCroptY(int croptY) {
		setY(croptY);
		
		cropY = -croptY;
	}

	boolean readyToStart;
	
	@Override
	public float getDurationInSeconds() {
		return elapsedSeconds;
	}
	
	// Maps display rotation to an angle (0→90, 90→0, 180→270, 270→180), then adds 180 modulo 360
	// for a front camera, so a front camera at ROTATION_0 gives 270.
	public int getVideoOrientationAngle() {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 90;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 90;
                break;
            case Surface.ROTATION_90:
                degrees = 0;
                break;
            case Surface.ROTATION_180:
                degrees = 270;
                break;
            case Surface.ROTATION_270:
                degrees = 180;
                break;
        }

        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        
	    if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
        	degrees += 180;
	    	degrees %= 360;
	    }
        
        return degrees;
    }

	public View getView() {
		return this;
	}
	
	@Override
	public boolean isRunning(){
		return state == 5;
	}

	@Override
	public boolean isBuffered() {
		// State 99 also counts here, since it is at or above 4.
		return state >= 4 && hasAudio;
	}

	@Override
	public void pause() {
		if (state == 5){
			state = 6;
		}
	}
	
	@Override
	public void resume() {
		if (state == 6){
			state = 5;
		}
	}

	@Override
	public void release() {
	}

	@Override
	public void seekToSeconds(float offsetInSeconds) {
	}

	int totalFrames = 0;
	int droppedFrames = 0;
	
	// bestPreviewSize scores a candidate by its width, fallbackPreviewSize by its area over the
	// requested area.
	static class SizeCandidate{
		public Size size;
		public double areaDiff;
	}
	
	// Keeps sizes whose height is at least requestedWidth - 50 and whose height/width ratio is
	// within ratioError of, or below, requestedWidth/requestedHeight, then returns the narrowest.
	// Example: request 720x1280 gives 0.5625; 1280x720 and 1920x1080 both qualify at 0.5625, and
	// 1280x720 wins on width.
	public static Camera.Size bestPreviewSize(List<Size> adequateList, int requestedWidth, int requestedHeight){
		float ratio = requestedWidth * 1.0F / requestedHeight;
		
		Vector<SizeCandidate> list = new Vector<SelfieCameraView.SizeCandidate>();
		float ratioError = 0.02F;
		
		// widen the ratio tolerance until at least one size qualifies
		for (int j = 0; j < 10; j++) {
			for (Size size : adequateList) {
				// The size's height is compared with the requested width, treating the size as
				// landscape and the request as portrait.
				if (size.height >= requestedWidth - 50) {
					float ratio2 = (float) size.height / size.width;
					
					if (Math.abs(ratio2 - ratio) < ratioError || ratio2 < ratio) {
						SizeCandidate candidate = new SizeCandidate();
						candidate.size = size;
						
						candidate.areaDiff = size.width;
						
						list.add(candidate);
					}
				}
			}
			
			if (list.size() > 0){
				break;
			}
			else{
				ratioError += 0.1;
			}
		}

		Camera.Size bestSize = null;
		if (list.size() > 0){
			for (SizeCandidate candidate: list){
				if (bestSize == null){
					bestSize = candidate.size;
				}
				else{
					// The score is the width, so the narrowest candidate is kept; on a tie the
					// earlier one stays.
					if (candidate.areaDiff < bestSize.width){
						bestSize = candidate.size;
					}
				}	
			}
		}
		
		// Only reached when no size passes the height test, which does not depend on ratioError,
		// so widening never helped.
		if (bestSize == null){
			return fallbackPreviewSize(adequateList, requestedWidth, requestedHeight);
		}
		
		return bestSize;
	}
	
	// Keeps sizes with width ≥ requestedHeight and height ≥ requestedWidth and picks the smallest
	// area excess. If none fit, it takes the first listed size. A listed 640x480 then replaces the
	// choice when 4:3 is closer to requestedHeight/requestedWidth and 640x480 covers the request.
	public static Camera.Size fallbackPreviewSize(List<Size> list, int requestedWidth, int requestedHeight){
		SizeCandidate bestSize = null;
		int area = requestedWidth * requestedHeight;
		
		Vector<SizeCandidate> adequatelist = new Vector<SelfieCameraView.SizeCandidate>();
		
		Size nearestSize = null;

		for (Size size: list){
			SizeCandidate candidate = new SizeCandidate();
			candidate.size = size;
			
			if (size.width == 640 && size.height == 480){
				nearestSize = size;
			}
			
			float diff1 = (size.width - requestedHeight) / 100.0F;
			float diff2 = (size.height - requestedWidth) / 100.0F;
			
			// Only the sign is read below, so turning exact matches into 1 lets equal dimensions
			// pass.
			if (diff1 == 0){
				diff1 = 1;
			}
			
			if (diff2 == 0){
				diff2 = 1;
			}
			
			if (diff1 < 0 || diff2 < 0){
				continue;
			}
			
			candidate.areaDiff = size.width * size.height - area;
			
			adequatelist.add(candidate);
		}
		
		// -1 means no pick yet; kept sizes never have a negative excess, since both of their
		// dimensions cover the request.
		double areaDiff = -1;
		
	    for (SizeCandidate candidate: adequatelist){
	    	if (candidate.areaDiff < areaDiff || areaDiff == -1){
	    		areaDiff = candidate.areaDiff;
	    		bestSize = candidate;
	    	}
	    }
		
		if (bestSize == null && adequatelist.size() > 0){
			bestSize = adequatelist.firstElement();
		}
		
		Size selectedSize;
		
		if (bestSize != null){
			selectedSize = bestSize.size;
		}
		else{
			// No size covers the request; an empty list throws here.
			selectedSize = list.get(0);
		}
		
		// prefer 640x480 when its 4:3 ratio is closer to the requested one and it is large enough
		if (nearestSize != null){
			final float ratio = (float) requestedHeight / requestedWidth;
			
			float ratioError1 = Math.abs(ratio - (float) selectedSize.width / selectedSize.height);
			
			// Example: request 480x640 gives 1.3333; a selected 1280x720 gives 1.7778, error
			// 0.444, so 4:3 is closer and 640x480, which exactly covers 640 by 480, is chosen.
			if (Math.abs(ratio - 1.3333334F) < ratioError1){
				float hDiff = (640 - requestedHeight) / 100.0F;
				float wDiff = (480 - requestedWidth) / 100.0F;
				
				if (hDiff >= 0 && wDiff >= 0){
					selectedSize = nearestSize;
				}
			}
		}
		
		return selectedSize;
	}

	// Returns height/width of the size bestPreviewSize would pick, e.g. 0.5625 for 1280x720. With
	// no cached sizes it briefly opens and releases the configured camera, and it returns 1.0 when
	// that fails or the ratio is not positive.
	public static float previewAspectRatio(int requestedWidth, int requestedHeight){
		if (availableSizes == null){
			try{
				Camera camera = Camera.open(AppConfig.getConfigBool("camera_front")? Camera.CameraInfo.CAMERA_FACING_FRONT: Camera.CameraInfo.CAMERA_FACING_BACK);
				
				availableSizes = camera.getParameters().getSupportedPreviewSizes();
				
				camera.stopPreview();
				camera.release();
			}
			catch(Throwable t){
				t.printStackTrace();
			}
		}
		
		if (availableSizes == null){
			return 1.0F;
		}
		
		Size size = bestPreviewSize(availableSizes, requestedWidth, requestedHeight);
		
		float ratio = (float) size.height / size.width;
		
		return ratio > 0? ratio: 1.0F;
	}

	@Override
	public void setSyncWindow(int min, int max) {
		
	}

	@Override
	public float getElapsedTimeInSeconds() {
		return elapsedSeconds;
	}

	@Override
	public String getErrorString() {
		return "Camera error.";
	}

	@Override
	public void start() {
		startRecording();
	}

	@Override
	public void stop() {
		AppHelper.log("CameraFFmpeg: totalFrame = " + totalFrames);
		
		stopRecording();
	}

	@Override
	public String name() {
		return "Camera Player";
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean isBuffering() {
		return state == 3;
	}

	@Override
	public boolean isStopped() {
		return state == 10;
	}

	// Fits a requestedWidth:requestedHeight box into the parent, sizes the margin bars and then
	// hides them, and stretches the box to the preview's ratio. Overflow below is cropped by
	// moving the view up by cropY; otherwise the view is centered horizontally with cropX = left.
	// Needs the UI thread and a parent that has already been laid out.
	void layoutPreview(){
		try{
			// On API 28 and later waits one second before reading parent sizes; an interrupt is
			// swallowed.
			if (Build.VERSION.SDK_INT >= 28){
				Thread.sleep(1000);
			}
		}
		catch(Throwable t){
		}
		
		if (releasing){
			return;
		}
		
		cropX = 0;
		cropY = 0;
		
		int screenWidth = parentView.getWidth();
		int screenHeight = parentView.getHeight();
		
		int viewWidth = screenWidth;
		// Example: a 1080x1920 parent with a 720x1280 request gives a height of 1920, which fits,
		// so the width is kept.
		int viewHeight = requestedHeight * viewWidth / requestedWidth;
		
		int left = 0;
		
		/**
		 * "horizontally" means width is adjusted to match screen width, and then height is adjusted to keep the ratio
		 * Otherwise height is adjusted to match screen height, and then width is adjusted to keep the ratio
		 * 
		 * This method handles camera view margins
		 */
		boolean horizontally;
		
		if (viewHeight > screenHeight){
			viewWidth = requestedWidth * screenHeight / requestedHeight;
			viewHeight = screenHeight;
			
			horizontally = false;
		}
		else{
			horizontally = true;
		}
		
		if (horizontally){
			// Example: a 1920-high box in a 2160-high parent leaves 120-pixel bars at the top and
			// the bottom, the second placed at y 2040.
			int newSize = (screenHeight - viewHeight) / 2;
			
			leftBar.setVisibility(newSize > 0? View.VISIBLE: View.INVISIBLE);
			rightBar.setVisibility(newSize > 0? View.VISIBLE: View.INVISIBLE);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, newSize);
			
			leftBar.setLayoutParams(params);
			rightBar.setLayoutParams(params);
			
			rightBar.setY(screenHeight - newSize);
		}
		else{
			int newSize = (screenWidth - viewWidth) / 2;
			
			leftBar.setVisibility(newSize > 0? View.VISIBLE: View.INVISIBLE);
			rightBar.setVisibility(newSize > 0? View.VISIBLE: View.INVISIBLE);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newSize, screenHeight);
			
			leftBar.setLayoutParams(params);
			rightBar.setLayoutParams(params);
			
			rightBar.setX(screenWidth - newSize);
		}

		// The bars end up hidden whatever sizes were computed above.
		leftBar.setVisibility(View.GONE);
		rightBar.setVisibility(View.GONE);
		
		if (availableSizes == null){
			previewAspectRatio(requestedWidth, requestedHeight);
		}
		
		previewSize = bestPreviewSize(availableSizes, requestedWidth, requestedHeight);
		
		// true: the preview overflows vertically and is cropped at the top
		boolean cropTop = true;
		
		// Preview sizes are landscape, so width and height swap: 1280x720 in a 1080-wide view
		// needs 1280*1080/720 = 1920 pixels of height.
		int previewViewHeight = previewSize.width * viewWidth / previewSize.height;
		
		// The preview is too short for the box, so the view widens at the box height instead; left
		// is negative when the view is wider than the parent.
		if (previewViewHeight < viewHeight){
			viewWidth = previewSize.height * viewHeight / previewSize.width;
			
			left = (screenWidth - viewWidth) / 2;
			
			cropTop = false;
		}
		else{
			viewHeight = previewViewHeight;
		}
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.width = viewWidth;
		params.height = viewHeight;
		setLayoutParams(params);
		
		if (cropTop){
			// Example: viewHeight 1920 in an 1800-high parent gives cropY 120, so the view moves
			// up 120 pixels and its bottom meets the parent's.
			cropY = viewHeight - screenHeight;
			cropX = 0;

			setY(-cropY);
			setX((screenWidth - viewWidth) / 2);
		}
		else{
			cropX = left;
			cropY = 0;

			setX(left);
		}
		
		parentView.requestLayout();	
	}

	// Stores the portrait size used by every size choice and by layout. A non-null outputPath is
	// prepared on disk and makes hasOutputPath false, which blocks switchCamera.
	public void configure(int w, int h, String outputPath) {
		hasOutputPath = outputPath == null;
			
		requestedWidth = w;
		requestedHeight = h;
		
		if (outputPath != null){
			FileUtils.prepareFile(outputPath);		

			AppHelper.logErrorWithTag("selfie", "out path: " + outputPath);
		}
	}


	public synchronized void refreshPreview(){
		if (hasOutputPath){
			return;
		}
	}
	
	public void startRecording() {
		try{
			AppHelper.logErrorWithTag("selfie", "set state STATE_RECORDING");
	
			state = 5;
			
			recording = true;
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public void stopRecording(){
		try{
			AppHelper.logErrorWithTag("selfie", "set state STATE_STOPPING");
			
			recording = false;
	
			state = 10;
	
			AppHelper.logErrorWithTag("selfie", "recorder STOPPED");
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	// Returns false when an output path was configured, no camera is open, or the camera started
	// under 1000 ms ago (2500 ms on API 28+). It returns true without change when already on the
	// requested side; otherwise it saves the choice and reopens.
	public boolean switchCamera(boolean front){
		if (!hasOutputPath){
			return false;
		}

		if (camera == null){
			return false;
		}
		
		int time = 1000;

		if (Build.VERSION.SDK_INT >= 28){
			time = 2500;
		}
		
		if (System.currentTimeMillis() - lastStartMillis < time){
			return false;
		}
		
		if (front == isFrontCamera()){
			return true;
		}

		// Saved first because initCamera reads camera_front to choose the camera id.
		AppConfig.saveConfigValue(new NSNumber(front), "camera_front");
		
		pendingSwitch = false;
		
		initCamera();
		
		return true;
	}
	
	// Needs an open camera and the cameraId set by initCamera; it sets the display orientation and
	// a focus mode, then writes the parameters back.
	public void configureCameraParameters(){
		Camera.Parameters parameters = camera.getParameters();

		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		
		int result;
		int degrees = 0;
		
	    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

	    switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
	    
	    if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
	        // Example: a front sensor at 270 with rotation 0 gives 270, then 90 after mirroring; a
	        // back sensor at 90 with rotation 0 gives 90.
	        result = (cameraInfo.orientation + degrees) % 360;
	        result = (360 - result) % 360;  // compensate the mirror
	    } else {  // back-facing
	        result = (cameraInfo.orientation - degrees + 360) % 360;
	    }
	    
	    camera.setDisplayOrientation(result);
	    
		List<String> FocusModes = parameters.getSupportedFocusModes();
		
		if (FocusModes != null)
		{
			String model = Build.MODEL;
			
			Log.i("video", model);
			
			// Certain device models get continuous-picture focus when supported; others try
			// continuous video, then fixed, and otherwise keep the default.
			if ((model.startsWith("GT-I950") || model.endsWith("SCH-I959") || model.endsWith("MEIZU MX3")) && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			else if(FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
			}
		}
		
		camera.setParameters(parameters);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder){
		try{
			AppHelper.log("camera surfaceCreated");
			
			initCamera();
		}
		catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
		Log.e("selfie", "surfaceChanged => w=" + w + ", h=" + h);
	    
		// If your preview can change or rotate, take care of those events here.
		// Make sure to stop the preview before resizing or reformatting it.

		if (surfaceHolder.getSurface() == null) {
			// preview surface does not exist
			return;
		}

		// stop preview before making changes
		try {
			camera.stopPreview();
		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}

		// set preview size and make any resize, rotate or
		// reformatting changes here
		// start preview with new settings
		try {
			// A null camera throws here, and the error is logged below.
			Camera.Parameters parameters = camera.getParameters();

			if (availableSizes != null){
				previewSize = bestPreviewSize(availableSizes, requestedWidth, requestedHeight);
				
				AppHelper.log("previewSize: " + previewSize.height + " * " + previewSize.width);
			}
			
			configureCameraParameters();
			
			parameters = camera.getParameters();
			
			// previewSize keeps initCamera's value when no size list is cached; if none was
			// chosen, this throws and is logged.
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			
			camera.setParameters(parameters);
			
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			previewRunning = true;
			
			refreshPreview();
		} catch (Exception e) {
			Log.d("selfie", "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		AppHelper.logErrorWithTag("selfie", "surfaceDestroyed");
	}
}
