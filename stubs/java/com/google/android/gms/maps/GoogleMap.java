// Stand-in for Google Maps (not served): keeps markers and the camera, draws no tiles.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable finishing;
    private CancelableCallback animating;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Only stores the flag, while Google Maps throws SecurityException without location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /** The markers on the map, in the order they were added (what a tap would reach). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** What a tap on a marker does on the real map. */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        apply(update);
    }

    /**
     * The camera jumps at once and only the callback waits durationMs, while Google Maps moves the
     * camera over that time.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        stopAnimation();
        apply(update);
        if (callback != null) {
            animating = callback;
            finishing = () -> {
                animating = null;
                callback.onFinish();
            };
            main.postDelayed(finishing, Math.max(0, durationMs));
        }
    }

    /** As on the real map, a running animation stopped (also by the next camera move) reports onCancel, not onFinish. */
    public void stopAnimation() {
        CancelableCallback stopped = animating;
        animating = null;
        if (stopped != null) {
            main.removeCallbacks(finishing);
            stopped.onCancel();
        }
    }

    private void apply(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
    }

    /**
     * Not in Google Maps, which reports the target and zoom through getCameraPosition().
     */
    public LatLng getCameraTarget() {
        return target;
    }

    public float getCameraZoom() {
        return zoom;
    }
}
