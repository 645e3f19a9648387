/*
 * Builds styled, tappable user-name text for TextViews. Static helpers produce inline badge tags
 * of the form [img src=NAME/] from a user's subscription and donation level, put an hour icon
 * after a label, or set plain name text. The instance methods take a whole string plus
 * caller-computed offsets or lengths, wrap those ranges in UserSpan click spans and bold or color
 * them. They finish by setting the text and LinkMovementMethod so taps reach the spans. They are
 * instance methods because UserSpan is an inner class and needs an enclosing UserNameSpans.
 */
package app.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;

import app.model2.Activity2;
import app.model2.UserProfile;

public class UserNameSpans {
    /**
     * Receives the UserProfile stored in the tapped user-mode UserSpan.
     */
    public interface UserSelectListener{
        void onUserClick(UserProfile user);
    }

    /**
     * Receives the Activity2 stored in the tapped item-mode UserSpan, which is null for the spans
     * setUserSpans creates.
     */
    public interface UserItemListener{
        void onItemClick(Activity2 item);
    }

    final static String IMAGE_VIPLEVEL_PREFIX = "viplevel_";
    /**
     * Puts the subscription tag first, then, for a donation level from 1 to 6, a space and the
     * level tag. For example, subscription type 4000 with isVip false and level 3 gives "[img
     * src=hvavatar_female_diamond/] [img src=viplevel_3/]". An inactive subscription together with
     * level 0 gives the empty string.
     */
    public static String getUserLabel(UserProfile user){
        String result = "";

        if (user.isSubscriptionActive() && user.getSubscriptedType() > 0) {
            if (user.isSubscriptionActive() && user.getSubscriptedType() > 0) {
                result += getVipBadge(user);
            }
        }

        // A level outside 1 to 6 yields an empty tag, and the length check then keeps the leading
        // space out as well.
        if(user.getDiamondsDonatedLevel() > 0) {
            String img = vipBadgeFor(user.getDiamondsDonatedLevel());
            if(img.length() > 0) {
                result += " " + img;
            }
        }

        return result;
    }

    /**
     * Only subscription types 2000, 3000 and 4000 produce a tag, and isVip picks the image name
     * containing male when true and female when false. Any other type, or an inactive
     * subscription, returns the empty string.
     */
    private static String getVipBadge(UserProfile user) {
        if(user.isSubscriptionActive() && user.getSubscriptedType() > 0) {
            final int VIP_ID_GOLD = 2000;
            final int VIP_ID_PLATINUM = 3000;
            final int VIP_ID_DIAMOND = 4000;

            String img = null;

            if (user.getSubscriptedType() == VIP_ID_GOLD) {
                if (user.isVip()) {
                    img = "hvavatar_male_golden";
                } else {
                    img = "hvavatar_female_golden";
                }
            } else if (user.getSubscriptedType() == VIP_ID_PLATINUM) {
                if (user.isVip()) {
                    img = "hvavatar_male_platinum";
                } else {
                    img = "hvavatar_female_platinum";
                }
            } else if (user.getSubscriptedType() == VIP_ID_DIAMOND) {
                if (user.isVip()) {
                    img = "hvavatar_male_diamond";
                } else {
                    img = "hvavatar_female_diamond";
                }
            }

            if (img != null) {
                return String.format("[img src=%s/]", img);
            }
        }

        return "";
    }

    /**
     * Maps levels 1 to 6 to viplevel_1 through viplevel_6; any other value, including 0 and
     * negatives, returns the empty string.
     */
    private static String vipBadgeFor(int vipLevel){
        String img = null;

        switch (vipLevel) {
            case 1:
                img = IMAGE_VIPLEVEL_PREFIX + "1";
                break;
            case 2:
                img = IMAGE_VIPLEVEL_PREFIX + "2";
                break;
            case 3:
                img = IMAGE_VIPLEVEL_PREFIX + "3";
                break;
            case 4:
                img = IMAGE_VIPLEVEL_PREFIX + "4";
                break;
            case 5:
                img = IMAGE_VIPLEVEL_PREFIX + "5";
                break;
            case 6:
                img = IMAGE_VIPLEVEL_PREFIX + "6";
                break;
        }

        if (img != null) {
            return String.format("[img src=%s/]", img);
        }
        return "";
    }

    /**
     * Click span for one range of a name text, built in one of two modes. User mode reports its
     * UserProfile to userCallback; item mode reports its Activity2 to listener and may draw red.
     */
    class UserSpan extends ClickableSpan{
        UserProfile user;
        Activity2 item = null;
        private UserSelectListener userCallback;
        private UserItemListener listener;
        /**
         * Set only by the item-mode constructor from fullsize; user-mode spans keep it false and
         * so keep the text color.
         */
        private boolean highlighted;
        String label = null;

        public UserSpan(UserProfile user, UserSelectListener userCallback) {
            this.user = user;
            this.userCallback = userCallback;
        }

        public UserSpan(Activity2 item, boolean fullsize, UserItemListener listener) {
            this.item = item;
            this.listener = listener;
            this.highlighted = fullsize;
        }

        @Override
        public void onClick(@NonNull View view) {
            // Each constructor sets only its own listener, so at most one callback runs per tap,
            // and a span whose listener is null does nothing.
            if (userCallback != null) {
                userCallback.onUserClick(user);
            }
            if(listener != null)
                listener.onItemClick(item);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            if(highlighted)
                ds.setColor(Color.RED);
        }
    }

    /**
     * Trims the label, appends two spaces and places the hour drawable over the last space, so one
     * space separates text and icon. For example, " 5h " becomes "5h  " with the icon on offset 3.
     */
    public static void setHourIconText(TextView tv, String text){
        text = text.trim();
        text = text + "  ";
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        ImageSpan imgSpan = new ImageSpan(BaseApplication.getInstance(), R.drawable.ico_hour3x, ImageSpan.ALIGN_BASELINE){
            @Override
            public void draw(
                    @NonNull Canvas canvas,
                    CharSequence text,
                    int start,
                    int end,
                    float x,
                    int top,
                    int y,
                    int bottom,
                    @NonNull Paint paint) {
                Drawable b = getDrawable();
                // save and restore keep the translation from affecting later drawing on the same
                // canvas.
                canvas.save();

                // Starts by putting the drawable's bottom on the line bottom. With the
                // ALIGN_BASELINE set in the constructor it then lifts the drawable by the font
                // descent so it sits on the baseline. The center branch adds the ascent, which is
                // negative, and so also moves the drawable up.
                int transY = bottom - b.getBounds().bottom;
                if(mVerticalAlignment == ALIGN_BASELINE)
                    transY -= paint.getFontMetricsInt().descent;
                else if(mVerticalAlignment == ALIGN_CENTER)
                    transY += paint.getFontMetricsInt().ascent;

                canvas.translate(x, transY);
                b.draw(canvas);
                canvas.restore();
            }
        };
        builder.setSpan(imgSpan, builder.length() - 1, builder.length(), 0);
        tv.setText(builder);
    }

    /**
     * Returns its argument unchanged, so the deepVoi branches that call it build the same text as
     * the other branch.
     */
    static String passthrough(String s){
        return s;
    }

    /**
     * Appends the subscription tag straight after the name, with no separator and no spans, so the
     * tag is set as literal text.
     */
    public static void setUserText(UserProfile user, TextView tv){
        String userText = user.username + getVipBadge(user);
        tv.setText(userText);
    }

    /**
     * Expects text to hold the first name at offset 0, then space separator characters, then a
     * second range of userLength2 characters. The first range opens user1 via userCallback. The
     * second is an item-mode span with a null item, so listener.onItemClick receives null.
     * Example: userLength1 4, space 7 and userLength2 4 put the second span at 11 to 15.
     */
    public void setUserSpans(TextView tv,
                             boolean deepVoi,
                             UserProfile user1, int userLength1, int space, int userLength2, String text,
                             UserSelectListener userCallback,
                             UserItemListener listener){
        SpannableStringBuilder builder;
        if(deepVoi){
            builder = new SpannableStringBuilder(passthrough(text));
        }else{
            builder = new SpannableStringBuilder(text);
        }

        UserSpan span = new UserSpan(user1, userCallback);
        builder.setSpan(span, 0, userLength1, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

        span = new UserSpan(null, false, listener);
        builder.setSpan(span, userLength1 + space,
                userLength1 + space + userLength2,
                SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

        builder.setSpan(new StyleSpan(Typeface.BOLD), 0,
                userLength1, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), userLength1 + space,
                userLength1 + space + userLength2,
                SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

        // Resolves the actionbar attribute of MainActivity's theme, following references so
        // resourceId names a color resource. That color is then laid over the first name.
        if (user1.canUseFrees()) {
            TypedValue typedValue = new TypedValue();
            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            int color;

            color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);

            builder.setSpan(new ForegroundColorSpan(color), 0, userLength1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tv.setText(builder);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Single-name form of setUserSpans: only offsets 0 to userLength1 become clickable and bold.
     */
    public void setUserName(UserProfile user1, TextView tv,
                            boolean deepVoi,
                            int userLength1, String text,
                            UserSelectListener userCallback){
        SpannableStringBuilder builder;
        if(deepVoi){
            builder = new SpannableStringBuilder(passthrough(text));
        }else{
            builder = new SpannableStringBuilder(text);
        }

        UserSpan span = new UserSpan(user1, userCallback);
        builder.setSpan(span, 0, userLength1, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

        builder.setSpan(new StyleSpan(Typeface.BOLD), 0,
                userLength1, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

        // Exact, case-sensitive match on the username, so "admin" would not turn red.
        if(user1.username.compareTo("Admin") == 0)
            builder.setSpan(new ForegroundColorSpan(Color.RED), 0, userLength1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set after the Admin red over the same range, so an Admin user for whom canUseFrees is
        // true carries both color spans on the name.
        if (user1.canUseFrees()) {
            TypedValue typedValue = new TypedValue();
            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            int color;

            color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);

            builder.setSpan(new ForegroundColorSpan(color), 0, userLength1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tv.setText(builder);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The second name starts two characters past nameLength1 + space, so callers count those two
     * extra characters outside space. For example, nameLength1 5, space 1 and nameLength2 3 put
     * user2's span at 8 to 11. Unlike setUserSpans, no bold is applied.
     */
    public void setDuetNames(UserProfile user1, UserProfile user2, TextView tv,
                             boolean deepVoi,
                             int nameLength1, int space, int nameLength2, String text,
                             UserSelectListener userCallback){

        SpannableStringBuilder builder;
        if(deepVoi){
            builder = new SpannableStringBuilder(passthrough(text));
        }else{
            builder = new SpannableStringBuilder(text);
        }

        UserSpan span1 = new UserSpan(user1, userCallback);
        // Both spans share userCallback, and each passes its own user when tapped.
        UserSpan span2 = new UserSpan(user2, userCallback);

        if(user1.username.compareTo("Admin") == 0)
            builder.setSpan(new ForegroundColorSpan(Color.RED),
                    0, nameLength1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setSpan(span1, 0, nameLength1, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(span2, nameLength1 + space + 2, nameLength1 + space + 2 + nameLength2, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

        if (user1.canUseFrees()) {
            TypedValue typedValue = new TypedValue();
            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            int color;

            color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);

            builder.setSpan(new ForegroundColorSpan(color),
                    0, nameLength1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // user2's theme color covers only its own range, decided independently of user1.
        if (user2.canUseFrees()) {
            TypedValue typedValue = new TypedValue();
            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            int color;

            color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);

            builder.setSpan(new ForegroundColorSpan(color),
                    nameLength1 + space + 2, nameLength1 + space + 2 + nameLength2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tv.setText(builder);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Takes explicit start and length pairs, so the two names may sit anywhere and in either
     * order; only user1 is checked for the Admin red.
     */
    public void setDuetNamesAt(TextView tv,
                               UserProfile user1, int range1s, int range1l,
                               UserProfile user2, int range2s, int range2l,
                               String text,
                               UserSelectListener userCallback){
        SpannableStringBuilder builder;
        builder = new SpannableStringBuilder(text);

        UserSpan span1 = new UserSpan(user1, userCallback);
        builder.setSpan(span1, range1s, range1s + range1l, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        UserSpan span2 = new UserSpan(user2, userCallback);
        builder.setSpan(span2, range2s, range2s + range2l, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        builder.setSpan(new StyleSpan(Typeface.BOLD), range1s, range1s + range1l, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), range2s, range2s + range2l, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

        if(user1.username.compareTo("Admin") == 0)
            builder.setSpan(new ForegroundColorSpan(Color.RED),
                    range1s, range1s + range1l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (user1.canUseFrees()) {
            TypedValue typedValue = new TypedValue();
            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            int color;

            color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);

            builder.setSpan(new ForegroundColorSpan(color),
                    range1s, range1s + range1l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (user2.canUseFrees()) {
            TypedValue typedValue = new TypedValue();
            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            int color;

            color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);

            builder.setSpan(new ForegroundColorSpan(color),
                    range2s, range2s + range2l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tv.setText(builder);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Both spans carry the same item and listener, so tapping either range reports the same
     * Activity2, and only the first range can turn red through fullsize. The color flag adds the
     * theme color to the first range.
     */
    public void setNotificationText(Activity2 item, TextView name, String text, int len1, int space, int len2, boolean fullsize, UserItemListener listener, boolean color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        UserSpan span1 = new UserSpan(item, fullsize, listener);
        UserSpan span2 = new UserSpan(item, false, listener);

        builder.setSpan(span1, 0, len1, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
        if (color) {
            TypedValue typedValue = new TypedValue();
            MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            int c = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);
            builder.setSpan(new ForegroundColorSpan(c), 0, len1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.setSpan(span2, len1 + space, len1 + space + len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Gray covers exactly the separator between the two ranges; with len1 4 and space 3 that
        // is offsets 4 to 7.
        builder.setSpan(new ForegroundColorSpan(Color.GRAY), len1, len1 + space, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        name.setText(builder);
        name.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Unlike setNotificationText, the arguments here are start offsets and exclusive end offsets,
     * and both spans follow fullsize.
     */
    public void setNotificationRange(Activity2 item, TextView name, String text, int start1, int end1, int start2, int end2, boolean fullsize, UserItemListener listener) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        UserSpan span1 = new UserSpan(item, fullsize, listener);
        UserSpan span2 = new UserSpan(item, fullsize, listener);

        builder.setSpan(span1, start1, end1, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

        builder.setSpan(span2, start2, end2, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);

        // грэй
        builder.setSpan(new ForegroundColorSpan(Color.GRAY), 0, start1 - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Gray leaves one character uncolored on each side of a clickable range. With start1 5,
        // end1 9, start2 15 and end2 20 in a 30-character text, characters 0 to 3, 10 to 13 and 21
        // to 29 turn gray, while 4, 9, 14 and 20 keep the default color. setSpan rejects an end
        // before its start, so this needs start1 of at least 1, start2 of at least end1 + 2 and a
        // text length of at least end2 + 1.
        builder.setSpan(new ForegroundColorSpan(Color.GRAY), end1 + 1, start2 - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.GRAY), end2 + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        name.setText(builder);
        name.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setColoredRange(TextView tv, String text, int start1, int len) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        TypedValue typedValue = new TypedValue();
        // Same theme lookup as the name setters: the actionbar attribute of MainActivity's theme
        // resolved to a color.
        MainActivity.getInstance().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
        int color = ContextCompat.getColor(MainActivity.getInstance(), typedValue.resourceId);
        builder.setSpan(new ForegroundColorSpan(color), start1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(builder);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The first start1 characters become one clickable, black range. Everything from start1 to the
     * end takes the color ThemeHelper.getActionBarColor returns for the view's context.
     */
    public void setNotificationColored(Activity2 item, TextView name, String text, int start1, int len1, int len2, boolean fullsize, UserItemListener listener) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        UserSpan span = new UserSpan(item, fullsize, listener);
        builder.setSpan(span, 0, start1, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
        int color = ThemeHelper.getActionBarColor(name.getContext());

        builder.setSpan(new ForegroundColorSpan(color), start1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), 0, start1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        name.setText(builder);
        name.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
