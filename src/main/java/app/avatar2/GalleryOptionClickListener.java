/*
 * Handles the library entry of the photo menu: it dismisses the menu now and posts
 * GalleryLaunchRunnable to run 100 ms later with this listener's owner and type.
 */
package app.avatar2;

import android.os.Handler;
import android.view.View;

class GalleryOptionClickListener implements View.OnClickListener {
    final ProfileFragment owner;
    final int type;
    final com.orhanobut.dialogplus.DialogPlus menu;

    GalleryOptionClickListener(ProfileFragment fragement, int type, com.orhanobut.dialogplus.DialogPlus menu) {
        this.owner = fragement;
        this.type = type;
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        new Handler().postDelayed(new GalleryLaunchRunnable(this), 100);
        menu.dismiss();
    }
}
