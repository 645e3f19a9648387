package com.tortefen.mykara.chat.views;

import android.os.Handler;
import android.view.View;

import c9.a_2;

/**
 * Closes the photo menu, then opens the camera picker 100 ms later on the thread that created the
 * Handler.
 */
class CameraClickListener implements View.OnClickListener {
    final ViewChatScreen chatScreen;
    final boolean hasCamera;
    final int requestCode;
    final a_2 menu;

    CameraClickListener(ViewChatScreen chatScreen, boolean hasCamera, int requestCode, a_2 menu) {
        this.chatScreen = chatScreen;
        this.hasCamera = hasCamera;
        this.requestCode = requestCode;
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        new Handler().postDelayed(new CameraPickerRunnable(this), 100);
        menu.l();
    }
}
