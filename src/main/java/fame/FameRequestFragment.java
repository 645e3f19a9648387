/*
 * Lets the user build a self-made fame title from text, a decorative character shown on both
 * sides, a background color and a font color, then sends it to the server. newInstance stores the
 * source achievement and a callback. onCreateView inflates the layout and caches the views, then
 * onViewCreated calls setupSpecialChars, which prefills from the source, builds the character
 * picker and wires the color and submit buttons. The color listeners write the shared
 * backgroundColor and fontColor fields, and submitRequest reads them later. On server success the
 * callback receives code 105 with the new achievement.
 */
package fame;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.fragment.BaseFragment;

import app.callbacks.ValueCallback2;
import app.model2.Achievement;
import app.model2.ServerApi2;
import v9.AppConfig;
import app.util.ToastHelper;
import app.util.ViewUtils;

public class FameRequestFragment extends BaseFragment {

    View rootView;
    TextView leftCharView;
    TextView rightCharView;
    EditText textEdit;
    Achievement request;
    int backgroundColor;
    int fontColor;
    ValueCallback2 listener;

    /**
     * Both values are held only in fields. request must be non-null, because setupSpecialChars
     * reads its title as soon as the view is created.
     */
    public static FameRequestFragment newInstance(Achievement object, ValueCallback2 listener) {
        FameRequestFragment ret = new FameRequestFragment();
        ret.listener = listener;
        ret.request = object;
        return ret;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = null;
        rootView = inflater.inflate(R.layout.frasgment_fame_request, null);

        // These cached views are used by the listeners, the prefill and submitRequest, so
        // everything else must run after onCreateView.
        leftCharView = rootView.findViewById(R.id.tvSpecialCharLeft);
        rightCharView = rootView.findViewById(R.id.tvSpecialCharRight);
        textEdit = rootView.findViewById(R.id.fameTextEdit);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment(true);
            }
        });
        setupSpecialChars();

    }

    /**
     * Each picker cell keeps its string in the tag of its tvChar view. The tapped cell's tag is
     * copied to both sides, and the empty entry clears them.
     */
    View.OnClickListener specialCharClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = v.findViewById(R.id.tvChar);
            String specialChar = (String) tv.getTag();
            leftCharView.setText(specialChar);
            rightCharView.setText(specialChar);

        }
    };

    View.OnClickListener backgroundColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ids and colors are parallel arrays. A tap on bgcolor3 matches i = 2 and takes the
            // third color, while a view not listed in ids changes nothing.
            int ids[] = {R.id.bgcolor1, R.id.bgcolor2, R.id.bgcolor3, R.id.bgcolor4, R.id.bgcolor5};
            int colors[] = {0xffffffff, 0xffc861ff, 0xffffe3a0, 0xffbbf163, 0xffff72b7};
            for (int i = 0; i < 5; i++) {
                if (v.getId() == ids[i]) {
                    backgroundColor = colors[i];
                    applyBackgroundColor();
                    break;
                }
            }
        }
    };

    View.OnClickListener fontColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same parallel lookup as the background colors: fontcolor5 matches i = 4 and selects
            // the last entry.
            int ids[] = {R.id.fontcolor1, R.id.fontcolor2, R.id.fontcolor3, R.id.fontcolor4, R.id.fontcolor5};
            int colors[] = {0xff000333, 0xff0ad265, 0xffff43ab, 0xfffb7127, 0xffffffff};
            for (int i = 0; i < 5; i++) {
                if (v.getId() == ids[i]) {
                    fontColor = colors[i];
                    applyFontColor();
                    break;
                }

            }
        }
    };

    void applyBackgroundColor() {
        // Builds a rounded rectangle with 6dp corners, giving eight radii (an x and y value for
        // each of the four corners). Because the inset is null, the shape is filled and the inner
        // radii have no effect.
        float radius = ViewUtils.dpToPx(6);
        float[] outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape shape = new RoundRectShape(outerR, null, new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        ShapeDrawable background = new ShapeDrawable(shape);
        background.getPaint().setColor(backgroundColor);
        rootView.findViewById(R.id.fameBackgroundFrame).setBackground(background);
    }

    void applyFontColor() {
        // The text and both side characters all take fontColor, so the preview shows the colors
        // that submitRequest sends.
        textEdit.setTextColor(fontColor);
        leftCharView.setTextColor(fontColor);
        rightCharView.setTextColor(fontColor);

    }

    void sendRequest(final Achievement request) {
        // Loading stays visible until the server answers. On success the fragment shows a message,
        // closes and reports code 105 with the sent achievement. On error it shows the server's
        // message and stays open, so the user can send again.
        showLoading();
        ServerApi2.saveHeaderSettings(getActivity(), request, new ServerApi2.ObjectCallback() {
            @Override
            public void onObject(Object obj, String error) {
                hideLoading();
                if (error == null) {
                    ToastHelper.showErrorToast(getActivity(), getString(R.string.success));
                    closeFragment(true);
                    listener.onValue(105, request);
                } else {
                    ToastHelper.showErrorToast(getActivity(), error);
                }
            }
        });
    }

    void setupSpecialChars() {
        // Starts from a white background and black font. These defaults are replaced only when the
        // source achievement already has a title.
        setTitle(getString(R.string.self_fame_title));
        backgroundColor = 0xffffffff;
        fontColor = 0xff000000;
        LinearLayout lnInsert = rootView.findViewById(R.id.lnSpecialChars);
        // Index 0 is the empty entry, meaning no decoration. The prefix search skips it and the
        // picker draws it as the none marker. The other entries differ in length in UTF-16 units,
        // so stripping uses each entry's own length.
        String chars[] = new String[]{
                "",
                "\uF8FF",
                "\uD80C\uDD42",
                "\u263B",
                "\uD81A\uDD0D",
                "\uD81A\uDCD8",
                "\u2730\u0F7D",
                "\u2AF7",
                "\u2AF8",
                "\u0FD0",
                "\u0E5B",
                "\u0DF4",
                "\u2764",
                "\u2765",
                "\u265B",
                "\u265A",
                "\uD83C\uDF7E",
                "\u270C",
                "\u2665",
                "\u2763",
                "\u2642",
                "\u2640",
                "\u26A4",
                "\u2661",
                "\u10E6",
                "\u30C4",
                "\u270E",
                "\u00A9",
                "\u273F",
                "\u2691",
                "\u2721",
                "\u2605",
                "\u272F",
                "\u272A",
                "\u272B",

        };

        if (request.getTitle() != null && request.getTitle().length() > 0) {
            String title = request.getTitle();
            String specialChar = "";
            // strip a leading special character and show it on both sides instead
            for (int i = 1; i < chars.length; i++) {
                // Only a match at position 0 counts, and the first match in array order wins. For
                // example, X + "hello" + X, where X is an entry of length 2, becomes "hello" with
                // X on both sides. A trailing X is removed only if it is present.
                if (title.indexOf(chars[i]) == 0) {
                    title = title.substring(chars[i].length());
                    if (title.endsWith(chars[i])) title = title.substring(0, title.length() - chars[i].length());
                    specialChar = chars[i];
                    break;
                }
            }
            textEdit.setText(title);
            if (specialChar.length() > 0) {
                rightCharView.setText(specialChar);
                leftCharView.setText(specialChar);
            }
            // The saved colors are parsed from the source achievement and applied at once, so the
            // preview matches the existing title.
            fontColor = request.parseTitleColor();
            backgroundColor = request.parseTitleBgColor();
            applyBackgroundColor();
            applyFontColor();
        }


        for (int i = 0; i < chars.length; i++) {
            String s = chars[i];
            // One cell is inflated per entry, in array order, each 44dp square with 4dp margins.
            // The tag carries the string that specialCharClickListener copies.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.frasgment_fame_request_special_char, null);
            v.setOnClickListener(specialCharClickListener);
            int px = ViewUtils.dpToPx(44);
            int margin = ViewUtils.dpToPx(4);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(px, px);
            param.setMargins(margin, margin, margin, margin);
            v.setLayoutParams(param);
            TextView tv = v.findViewById(R.id.tvChar);
            tv.setTag(s);

            // The empty entry shows the none marker instead of text, yet its tag is still the
            // empty string, so tapping it clears the decoration.
            if (s.length() == 0) {

                v.findViewById(R.id.charNone).setVisibility(View.VISIBLE);
            } else {
                tv.setText(s);
            }
            lnInsert.addView(v);

        }
        int bgColorIds[] = new int[]{R.id.bgcolor1, R.id.bgcolor2, R.id.bgcolor3, R.id.bgcolor4, R.id.bgcolor5};

        for (int i = 0; i < bgColorIds.length; i++) {
            rootView.findViewById(bgColorIds[i]).setOnClickListener(backgroundColorClickListener);
        }

        int fontColorIds[] = new int[]{R.id.fontcolor1, R.id.fontcolor2, R.id.fontcolor3, R.id.fontcolor4, R.id.fontcolor5};
        for (int i = 0; i < fontColorIds.length; i++) {
            rootView.findViewById(fontColorIds[i]).setOnClickListener(fontColorClickListener);
        }
        rootView.findViewById(R.id.btnCreateFame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest();
            }
        });


    }

    /**
     * Length is checked after trimming and before the side characters are added. Lengths 5 to 120
     * pass; "abcd" shows the warning dialog and returns false.
     */
    boolean validateText(String txt) {
        if (txt.length() < 5 || txt.length() > 120) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.self_fame_length);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
            return false;
        }
        return true;
    }

    void submitRequest() {
        // Parsed as (loggedIn && points >= 3000) ? false : true, so the notice appears unless the
        // user is logged in with at least 3000 points. With 2999 points the notice is shown and
        // nothing is sent.
        boolean shouldShowLimitNotice = AppConfig.getCurrentProfile().loggedIn && AppConfig.getCurrentProfile().user.pointReceived >= 3000 ? false : true;
        if (shouldShowLimitNotice) {
            showLimitNotice();
        } else {
            String txt = textEdit.getText().toString().trim();
            if (validateText(txt)) {
                // Wraps the trimmed text with the right-side character at both ends, the same form
                // the prefill loop strips again. When that view is empty, the text stays
                // unchanged.
                txt = String.format("%s%s%s", rightCharView.getText(), txt, rightCharView.getText());
                // A new achievement is built rather than editing request. Name and title get the
                // same decorated text, and height is fixed at 18.
                Achievement obj = new Achievement();
                obj.setName(txt);
                obj.setTitle(txt);
                obj.setTitleColor(fontColor);
                obj.setTitleBgColor(backgroundColor);
                obj.setHeight(18);
                sendRequest(obj);
            }
        }
    }

    void showLimitNotice() {
        // The 3000 passed here matches the point threshold checked in submitRequest.
        BaseActivity.showRequirementDialog(getContext(), 3000, 4000, 0);
    }
}
