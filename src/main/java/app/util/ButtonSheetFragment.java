/*
 * Shows a dialog sheet of up to eight buttons built from JSON items, each with an optional image
 * URL and a title. onCreateView picks a layout by item count, and onViewCreated fills the buttons
 * in order from the titled items. A tap passes the chosen item to the callback with result code 1
 * before dismissing the dialog.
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
import app.util2.AppHelper;
import com.bumptech.glide.Glide;
import app.json.SafeJsonObject;
import com.bumptech.glide.request.RequestOptions;

import com.tortefen.mykara.R;

import java.util.ArrayList;

public class ButtonSheetFragment extends BaseDialogFragment {

    ResultCallback callback;
    ArrayList<SafeJsonObject> items;

    public static ButtonSheetFragment newInstance(
            ArrayList<SafeJsonObject> items, ResultCallback callback) {
        ButtonSheetFragment fragment = new ButtonSheetFragment();
        fragment.callback = callback;
        fragment.items = items;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.ReportDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Counts 5 to 8 get the layout with that many buttons; any other count, including fewer
        // than four or more than eight, gets the four-button layout.
        int layoutId = items.size() == 5 ? R.layout.fragment_action_sheet_common_5 : (
                items.size() == 6 ? R.layout.fragment_action_sheet_common_6 : (
                        items.size() == 7 ? R.layout.fragment_action_sheet_common_7 : (
                                items.size() == 8 ? R.layout.fragment_action_sheet_common_8 :
                                        R.layout.fragment_action_sheet_common_4)));
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int[] buttonIds = {
                R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8};

        // i walks the items and buttonIndex walks the buttons. They part when an item has no
        // title, since that item is passed over without using up a button, so items A, untitled, B
        // fill button1 with A and button2 with B.
        int buttonIndex = 0;
        for (int i = 0; i < 8 && buttonIndex < 8; i++) {
            View buttonView = view.findViewById(buttonIds[buttonIndex]);
            // A layout with fewer than eight buttons returns null for the first missing id, which
            // ends the loop; the four-button layout stops at button5.
            if (buttonView == null) {
                break;
            } else {
                // No item left for this button (items without a title are skipped)
                if (buttonIndex >= items.size() || i >= items.size()) {
                    buttonView.setVisibility(View.GONE);
                } else {
                    SafeJsonObject item = items.get(i);
                    String iconUrl = item.readString("image");
                    String title = item.readString("title");
                    if (title == null) {
                        continue;
                    }
                    buttonIndex++;
                    buttonView.setVisibility(View.VISIBLE);

                    ImageView icon = buttonView.findViewById(R.id.imgIcon);
                    TextView label = buttonView.findViewById(R.id.tvAction);
                    // Without an image URL the icon keeps whatever image the layout sets.
                    if (!AppHelper.isEmptyOrNull(iconUrl)) {
                        Glide.with(getContext()).load(iconUrl).apply(new RequestOptions()).into(icon);
                    }
                    label.setText(title);

                    // The item rides on the view's tag so the listener can read back the exact
                    // item for the tapped button.
                    buttonView.setTag(item);
                    buttonView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SafeJsonObject item = (SafeJsonObject) v.getTag();
                            callback.onResult(ButtonSheetFragment.this, 1, item);
                            dismiss();
                        }
                    });
                }
            }
        }
    }
}
