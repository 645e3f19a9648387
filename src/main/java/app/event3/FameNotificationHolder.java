/*
 * Fills a fame notification row from an Activity2 whose entry is an Achievement, choosing the icon
 * and message by notification type 61, 62 or 63. Each branch formats a string resource around the
 * achievement's display title. It then colors the title's first occurrence in that text with the
 * action bar color through a ForegroundColorSpan. The time label and white background are set
 * after the branch, whatever the type.
 */
package app.event3;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;

import app.util.UserNameSpans;
import app.util.ThemeHelper;
import app.util.TimeFormatter;
import app.util2.AppHelper;

import app.model2.Achievement;
import app.model2.Activity2;

/**
 * Row views are looked up once in the constructor, and bind rewrites their contents from each
 * notification it is given.
 */
public class FameNotificationHolder {
    Context context;
    View rootView;
    LinearLayout cellLayout;
    TextView contentText;
    HelveticaNeueLightTextView timeText;
    UserNameSpans spanHelper;
    ImageView fameIcon;

    public FameNotificationHolder(View rootView, Context context) {
        this.rootView = rootView;
        this.spanHelper = new UserNameSpans();
        this.context = context;

        cellLayout = rootView.findViewById(R.id.lnCell);
        contentText = (HelveticaNeueLightTextView) rootView.findViewById(R.id.tvContent);
        timeText = rootView.findViewById(R.id.tvTime);
        fameIcon = rootView.findViewById(R.id.iconFameNoti);
    }

    public void bind(Activity2 notify) {

        // The cast runs before any type check, so every notification passed to bind must carry an
        // Achievement entry.
        Achievement achievement = (Achievement) notify.entry;
        if (notify.type == 61) {
            fameIcon.setImageResource(R.drawable.fame_icon_noti3x);
            String title = achievement.getDisplayTitle();
            if (title == null)
                title = "";
            // This formats the substituted title. A null title
            // is written as an empty string, and the highlight below is then skipped.
            String text = String.format(context.getString(R.string.noti_new_fame), title);
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            int color = ThemeHelper.getActionBarColor(context);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            if (!AppHelper.isEmptyOrNull(title)) {
                // indexOf finds the first occurrence, so if the resource text itself already
                // contains the title, that earlier match is the one that gets colored.
                int startIndex = text.indexOf(title);
                spannable.setSpan(colorSpan, startIndex, startIndex + title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            contentText.setText(spannable);
        } else if (notify.type == 62) {
            String pendingText = achievement.getDisplayTitle();
            String text = "";

            // Creation type 2 uses the processed text, type 3 uses the rejected text with the
            // reject message as a second argument and a separate icon, and any other value uses
            // the processing text.
            if (achievement.getCreationType() == 2) {
                text = String.format(context.getString(R.string.noti_new_processed), achievement.getDisplayTitle());
                fameIcon.setImageResource(R.drawable.fame_icon_noti3x);
            } else if (achievement.getCreationType() == 3) {
                text = String.format(context.getString(R.string.noti_new_rejected), achievement.getDisplayTitle(), achievement.getRejectMessage());
                fameIcon.setImageResource(R.drawable.ic_fame_rejected);
            } else {
                text = String.format(context.getString(R.string.noti_new_processing), achievement.getDisplayTitle());
                fameIcon.setImageResource(R.drawable.fame_icon_noti3x);
            }
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            int color = ThemeHelper.getActionBarColor(context);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            // Unlike type 61, only null is checked here before the span is placed.
            if (pendingText != null) {
                int startIndex = text.indexOf(pendingText);
                spannable.setSpan(colorSpan, startIndex, startIndex + pendingText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            contentText.setText(spannable);
        } else if (notify.type == 63) {
            String text = achievement.getDisplayTitle();
            // The title is substituted into the expired text and highlighted in the same way as in
            // the other branches.
            String expireText = String.format(context.getString(R.string.noti_new_expired), achievement.getDisplayTitle());
            SpannableStringBuilder spannable = new SpannableStringBuilder(expireText);
            int color = ThemeHelper.getActionBarColor(context);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
            if (text != null) {
                int startIndex = expireText.indexOf(text);
                spannable.setSpan(colorSpan, startIndex, startIndex + text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            contentText.setText(spannable);
        }

        // Runs for every type, including types outside 61 to 63, which leave the icon and content
        // text as they were.
        timeText.setText("" + TimeFormatter.timeAgo(notify.time, context));
        rootView.setBackgroundColor(rootView.getResources().getColor(R.color.white));
    }
}
