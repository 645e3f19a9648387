/*
 * Opens ImagePickerActivity with picker type 1 and no crop extras. The result goes to the chat's
 * activity under the request code stored in the GalleryClickListener.
 */
package com.tortefen.mykara.chat.views;

import android.content.Intent;

import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

class GalleryPickerRunnable implements Runnable {
    final GalleryClickListener clickListener;

    GalleryPickerRunnable(GalleryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        Intent intent = new Intent(clickListener.chatScreen.activity, ImagePickerActivity.class);
        intent.putExtra("EXTRA_TYPE_PICKER", 1);
        clickListener.chatScreen.activity.startActivityForResult(intent, clickListener.requestCode);
    }
}
