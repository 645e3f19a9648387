/*
 * Shows or hides the soft keyboard for an EditText through the app-wide InputMethodManager.
 */
package app.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tortefen.mykara.BaseApplication;

public class KeyboardUtils {

    public static void hideKeyboard(EditText edt) {
        InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding uses the EditText's window token, so it acts on the window holding that
            // field; flag 0 sets no hide conditions.
            imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(EditText edt) {
        InputMethodManager imm = (InputMethodManager) BaseApplication.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT marks the request as not directly asked for by the user.
            imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
