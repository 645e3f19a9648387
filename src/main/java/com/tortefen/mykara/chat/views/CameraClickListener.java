/*
 * Shows the photo source menu's camera choice. It dismisses the bottom menu at once and posts a
 * CameraPickerRunnable to run 100 ms later. That runnable reads this listener's fields to decide
 * what to launch.
 */
package com.tortefen.mykara.chat.views;

import android.os.Handler;
import android.view.View;

import com.orhanobut.dialogplus.DialogPlus;

class CameraClickListener implements View.OnClickListener {
    final ViewChatScreen chatScreen;
    final boolean hasCamera;
    final int requestCode;
    final DialogPlus menu;

    CameraClickListener(ViewChatScreen chatScreen, boolean hasCamera, int requestCode, DialogPlus menu) {
        this.chatScreen = chatScreen;
        this.hasCamera = hasCamera;
        this.requestCode = requestCode;
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        // The Handler is created on the thread handling the click, so the runnable runs on that
        // same looper. This happens after menu.dismiss() has returned.
        new Handler().postDelayed(new CameraPickerRunnable(this), 100);
        menu.dismiss();
    }
}
