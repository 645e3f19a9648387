/*
 * Callback that receives an ApiError together with a SafeJsonObject.
 */
package app.image;

import app.json.SafeJsonObject;
import app.model2.ApiError;

public interface DetailedResultCallback {
    void onLoadedDetailed(ApiError apiError, SafeJsonObject safeJsonObject);
}
