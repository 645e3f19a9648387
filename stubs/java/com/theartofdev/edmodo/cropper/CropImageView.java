// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper, not served): holds the crop result type.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/**
 * Not a view here, unlike the library's; CropResult holds only a URI and an error.
 */
public class CropImageView {
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }
}
