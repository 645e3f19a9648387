/*
 * Launches the cropping ImagePickerActivity to take a camera shot when the fragment reports a
 * camera, and shows a toast otherwise; CameraClickListener supplies the fragment and the request
 * code.
 */
package app.avatar2;

import android.content.Intent;

import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

import app.util.ToastHelper;

class CameraPickRunnable implements Runnable {
    final CameraClickListener listener;
    CameraPickRunnable(CameraClickListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        if (listener.fragment.hasCamera) {
            Intent intent = new Intent(listener.fragment.activity, ImagePickerActivity.class);
            intent.putExtra("EXTRA_TYPE_PICKER", 2);
            intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
            // Code 1 asks for a 400 by 400 crop and code 2 for a 1024 by 1024 one; any other code
            // sends no size extras.
            if (listener.requestCode == 1){
                // avatar
                intent.putExtra("outputX", 400);
                intent.putExtra("outputY", 400);
            } else if (listener.requestCode == 2){
                // cover
                intent.putExtra("outputX", 1024);
                intent.putExtra("outputY", 1024);
            }
            // The result comes back to EditAccountFragment.onActivityResult under this same code.
            listener.fragment.startActivityForResult(intent, listener.requestCode);
        } else {
            ToastHelper.showSuccessToast(listener.fragment.activity, "Your device doesn't have a camera!");
        }
    }
}
