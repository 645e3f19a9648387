package com.tortefen.mykara.chat.views;

import android.os.Handler;
import android.view.View;

import c9.a_2;

/**
 * Same as CameraClickListener but for the gallery. The menu closes before the delayed launch runs.
 */
class GalleryClickListener implements View.OnClickListener {
    final ViewChatScreen chatScreen;
    final int requestCode;
    final a_2 menu;

    GalleryClickListener(ViewChatScreen chatScreen, int requestCode, a_2 menu) {
        this.chatScreen = chatScreen;
        this.requestCode = requestCode;
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        new Handler().postDelayed(new GalleryPickerRunnable(this), 100);
        menu.l();
    }
}
