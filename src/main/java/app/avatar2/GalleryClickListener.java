/*
 * Handles a tap on the bottom sheet's library row: it closes the sheet and, 100 ms later, runs a
 * GalleryPickRunnable that reads this listener's fragment and request code.
 */
package app.avatar2;

import android.os.Handler;
import android.view.View;

import com.orhanobut.dialogplus.DialogPlus;

class GalleryClickListener implements View.OnClickListener {
    final EditAccountFragment fragment;
    final int requestCode;
    final DialogPlus menu;
    GalleryClickListener(EditAccountFragment fragment, int requestCode, DialogPlus menu) {
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.menu = menu;
    }
    @Override
    public void onClick(View v) {
        new Handler().postDelayed(new GalleryPickRunnable(this), 100);
        menu.dismiss();
    }
}
