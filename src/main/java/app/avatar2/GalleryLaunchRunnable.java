/*
 * Opens the crop-mode image picker for a library pick and asks the picker for a square output
 * sized by the menu option's type.
 */
package app.avatar2;

import android.content.Intent;

import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

class GalleryLaunchRunnable implements Runnable {

    final GalleryOptionClickListener listener;

    GalleryLaunchRunnable(GalleryOptionClickListener lst) {
        this.listener = lst;
    }

    @Override
    public void run() {
        Intent intent = new Intent(listener.owner.activity, ImagePickerActivity.class);
        intent.putExtra("EXTRA_TYPE_PICKER", 1);
        intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
        // Type 1 (avatar) requests 400x400 and type 2 (cover) 1024x1024; the type is also the
        // request code onActivityResult matches.
        if (listener.type == 1) {
            intent.putExtra("outputX", 400);
            intent.putExtra("outputY", 400);
        } else if (listener.type == 2) {
            intent.putExtra("outputX", 1024);
            intent.putExtra("outputY", 1024);
        }

        listener.owner.startActivityForResult(intent, listener.type);
    }
}
