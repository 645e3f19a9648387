/*
 * Runs the delayed camera action. When the device reported a back or front camera, it opens
 * ImagePickerActivity in crop mode for a 1024 by 1024 result. The result returns to the chat's
 * activity under the listener's request code. Without a camera it only shows a toast.
 */
package com.tortefen.mykara.chat.views;

import android.content.Intent;

import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

import app.util.ToastHelper;

class CameraPickerRunnable implements Runnable {
    final CameraClickListener clickListener;

    CameraPickerRunnable(CameraClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        if (clickListener.hasCamera) {
            Intent intent = new Intent(clickListener.chatScreen.activity, ImagePickerActivity.class);
            // Picker type 2 is the camera path, and GalleryPickerRunnable sends 1. Only this path
            // adds the crop mode and output size extras.
            intent.putExtra("EXTRA_TYPE_PICKER", 2);
            intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
            intent.putExtra("outputX", 1024);
            intent.putExtra("outputY", 1024);
            clickListener.chatScreen.activity.startActivityForResult(intent, clickListener.requestCode);
        } else {
            ToastHelper.showSuccessToast(clickListener.chatScreen.activity, "Your device doesn't have a camera!");
        }
    }
}
