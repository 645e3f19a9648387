/*
 * Launches the cropping ImagePickerActivity in its library mode for the request code held by
 * GalleryClickListener, with no camera check, so the result reaches the fragment's
 * onActivityResult.
 */
package app.avatar2;

import android.content.Intent;

import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

class GalleryPickRunnable implements Runnable {
    final GalleryClickListener listener;
    GalleryPickRunnable(GalleryClickListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        Intent intent = new Intent(listener.fragment.activity, ImagePickerActivity.class);
        intent.putExtra("EXTRA_TYPE_PICKER", 1);
        intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
        // Code 1 asks for a 400 by 400 crop and code 2 for a 1024 by 1024 one; any other code sets
        // no size.
        if (listener.requestCode == 1){
            // avatar
            intent.putExtra("outputX", 400);
            intent.putExtra("outputY", 400);
        } else if (listener.requestCode == 2){
            // cover
            intent.putExtra("outputX", 1024);
            intent.putExtra("outputY", 1024);
        }
        listener.fragment.startActivityForResult(intent, listener.requestCode);
    }
}
