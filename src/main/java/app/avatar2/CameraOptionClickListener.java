/*
 * Handles the camera entry of the photo menu: it dismisses the menu now and launches the picker
 * through CameraLaunchRunnable 100 ms later, keeping the owner, type and menu.
 */
package app.avatar2;

import android.os.Handler;
import android.view.View;

class CameraOptionClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        new Handler().postDelayed(new CameraLaunchRunnable(this), 100);
        menu.dismiss();
    }

    final ProfileFragment owner;
    final int type;
    final com.orhanobut.dialogplus.DialogPlus menu;

    CameraOptionClickListener(ProfileFragment owner, int type, com.orhanobut.dialogplus.DialogPlus menu) {
        this.owner = owner;
        this.type = type;
        this.menu = menu;
    }
}
