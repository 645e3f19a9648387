/*
 * Shows the photo source menu's gallery choice. It dismisses the menu at once and posts a
 * GalleryPickerRunnable 100 ms later, on the looper of the thread handling the click.
 */
package com.tortefen.mykara.chat.views;

import android.os.Handler;
import android.view.View;

import com.orhanobut.dialogplus.DialogPlus;

class GalleryClickListener implements View.OnClickListener {
    final ViewChatScreen chatScreen;
    final int requestCode;
    final DialogPlus menu;

    GalleryClickListener(ViewChatScreen chatScreen, int requestCode, DialogPlus menu) {
        this.chatScreen = chatScreen;
        this.requestCode = requestCode;
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        new Handler().postDelayed(new GalleryPickerRunnable(this), 100);
        menu.dismiss();
    }
}
