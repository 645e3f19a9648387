/*
 * Opens the crop-mode image picker for a camera capture, sized by the option's type, or toasts an
 * error when no camera was detected.
 */
package app.avatar2;

import android.content.Intent;

import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

import app.util.ToastHelper;

class CameraLaunchRunnable implements Runnable {

    final CameraOptionClickListener listener;

    CameraLaunchRunnable(CameraOptionClickListener clickListener) {
        this.listener = clickListener;
    }

    @Override
    public void run() {
        if (listener.owner.hasCamera) {
            Intent intent = new Intent(listener.owner.activity, ImagePickerActivity.class);
            intent.putExtra("EXTRA_TYPE_PICKER", 2);
            intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
            // Type 1 (avatar) asks for a 400x400 crop and type 2 (cover) for 1024x1024; any other
            // type sends no size.
            if (listener.type == 1) {
                intent.putExtra("outputX", 400);
                intent.putExtra("outputY", 400);
            } else if (listener.type == 2) {
                intent.putExtra("outputX", 1024);
                intent.putExtra("outputY", 1024);
            }

            // The type doubles as the request code that onActivityResult matches.
            listener.owner.startActivityForResult(intent, listener.type);
        } else {
            ToastHelper.showErrorToast(listener.owner.activity, "Your device doesn't have a camera!");
        }
    }
}
