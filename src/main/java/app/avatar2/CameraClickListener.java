/*
 * Handles a tap on the bottom sheet's camera row: it closes the sheet and, 100 ms later, runs a
 * CameraPickRunnable that reads this listener's fragment and request code.
 */
package app.avatar2;

import android.os.Handler;
import android.view.View;

import com.orhanobut.dialogplus.DialogPlus;

class CameraClickListener implements View.OnClickListener {
    final EditAccountFragment fragment;
    final int requestCode;
    final DialogPlus menu;
    CameraClickListener(EditAccountFragment fragment, int requestCode, DialogPlus menu) {
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.menu = menu;
    }
    @Override
    public void onClick(View v) {
        new Handler().postDelayed(new CameraPickRunnable(this), 100);
        menu.dismiss();
    }
}
