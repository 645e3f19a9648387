package app.image;

import app.model2.ApiError;

public interface ResultCallback {
    /**
     * Receives the ApiError of a finished load, with no payload.
     */
    void onLoaded(ApiError apiError);
}
