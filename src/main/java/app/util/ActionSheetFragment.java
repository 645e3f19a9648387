/*
 * Shows a dialog sheet of up to three actions, each an icon and a label, and reports which one the
 * user tapped. newInstance puts the icon and label arrays, a payload and a callback straight into
 * fields. onViewCreated binds one layout row per icon and hides the rest. A tap goes through
 * onActionSelected, which passes the action number and the payload to the callback and then
 * dismisses the dialog.
 */
package app.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseDialogFragment;
import app.callbacks.ResultCallback;

import com.tortefen.mykara.R;
import com.tortefen.mykara.fragment.BaseFragment;

public class ActionSheetFragment extends BaseDialogFragment {

    Object payload;
    int[] icons;
    String[] labels;
    ResultCallback callback;
    private BaseFragment host;

    public static ActionSheetFragment newInstance(
            int[] icons, String[] labels, Object payload, BaseFragment host, ResultCallback callback) {
        ActionSheetFragment fragment = new ActionSheetFragment();
        fragment.host = host;
        fragment.callback = callback;
        fragment.icons = icons;
        fragment.labels = labels;
        fragment.payload = payload;
        return fragment;
    }

    /**
     * Turns the tapped row's view id into its position number, 1 to 3, by matching it against the
     * three row ids; for example a tap on action2 gives 2, and an id that matches none leaves 0.
     */
    void onActionSelected(View button) {
        int currentId = button.getId();
        int actionValue = 0;
        int[] buttons = {R.id.action1, R.id.action2, R.id.action3};
        int[] values = {1, 2, 3};
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == currentId) {
                actionValue = values[i];
                break;
            }
        }
        callback.onResult(this, actionValue, payload);
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, so only the theme changes the dialog's look.
        setStyle(0, R.style.ReportDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_action_sheet_common, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int[] actionIds = {R.id.action1, R.id.action2, R.id.action3};
        int[] iconIds = {R.id.imgAction1, R.id.imgAction2, R.id.imgAction3};
        int[] labelIds = {R.id.tvAction1, R.id.tvAction2, R.id.tvAction3};
        // Rows past the end of icons are hidden and never get a click listener, so two icons show
        // two rows; labels needs at least as many entries as icons, and icons beyond the third are
        // ignored.
        for (int i = 0; i < 3; i++) {
            if (i >= icons.length) {
                view.findViewById(actionIds[i]).setVisibility(View.GONE);
            } else {
                ImageView icon = view.findViewById(iconIds[i]);
                TextView label = view.findViewById(labelIds[i]);
                icon.setImageResource(icons[i]);
                label.setText(labels[i]);
                view.findViewById(actionIds[i]).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onActionSelected(v);
                    }
                });
            }
        }
    }
}
