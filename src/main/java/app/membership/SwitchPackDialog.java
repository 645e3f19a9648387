/*
 * Shows a confirmation dialog for switching from one pack to another, with an avatar frame preview
 * and a warning text naming both packs. Activate dismisses the dialog and reports status 1 to the
 * callback. Cancel only dismisses, so the callback is not called.
 */
package app.membership;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.R;

import java.util.ArrayList;

import app.avatar2.AvatarBinder;
import app.callbacks.StatusCallback;
import app.model2.Effect;
import app.model2.EffectManager;

import app.model2.HvProperty;
import v9.AppConfig;

public class SwitchPackDialog {
    StatusCallback callback;
    Context context;
    AlertDialog dialog;
    int fromPackId, toPackId;

    /**
     * Each call builds a new instance and a new dialog. fpId and toId are passed to
     * getVipLevelName, and toId is also passed to filterItemsByType.
     */
    public static void show4(Context context, int fpId, int toId, StatusCallback callback) {
        SwitchPackDialog d = new SwitchPackDialog();
        d.context = context;
        d.fromPackId = fpId;
        d.toPackId = toId;
        d.callback = callback;
        d.showDialog();
    }

    /**
     * Returns the first type-0 item, among the type-8 properties of the target pack, whose gender
     * equals the user's and is nonzero. Because of the nonzero check, a user gender of 0 never
     * matches here.
     */
    Effect findSelectedPack() {
        ArrayList<HvProperty> props = AppConfig.getCurrentProfile().filterItemsByType(toPackId);

        for (HvProperty prop : props) {
            if (prop.getPropertyType() == 8) {
                for (Effect it : prop.getItems()) {
                    if (it.type == 0) {
                        if (it.getGender() == AppConfig.getCurrentProfile().user.getGender() && it.getGender() != 0) {
                            return it;
                        }
                    }
                }
            }
        }

        // Falls back to the effect the profile currently uses
        return EffectManager.getInstance().findEffect(AppConfig.getCurrentProfile().user.getExpLevel());
    }

    void showDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.hv_switching_pack, null);
        view.findViewById(R.id.btnActivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog field is assigned below before show, so it is set once a click can
                // arrive.
                dialog.dismiss();
                callback.onStatus(1, null);
            }
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Effect effect = findSelectedPack();

        // The preview frames the current user with the effect found above.
        AvatarBinder.Companion.bindAvatarFrame(context, AppConfig.getCurrentProfile().user, effect, false, view.findViewById(R.id.avatar_frame2));

        String warningFormat = context.getString(R.string.hv_switching_pack_warning);

        String fromName = AppConfig.getVipLevelName(fromPackId);
        String toName = AppConfig.getVipLevelName(toPackId);

        // The format string takes four arguments: the from and to names, then both again in the
        // same order.
        String txt = String.format(warningFormat, fromName, toName, fromName, toName);

        TextView tv = view.findViewById(R.id.tvMessage);
        tv.setText(txt);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }
}
