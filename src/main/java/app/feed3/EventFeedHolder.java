/*
 * Fills an event feed row. It loads the campaign's event thumbnail with a cross-fade and builds
 * one line of text: the campaign's account, the action, the quoted event name and a relative time,
 * with name spans applied through UserNameSpans. The constructor looks up both views and sets
 * bound, which bindEvent checks before doing anything.
 */
package app.feed3;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import app.avatar2.TransferItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import app.model2.Campaign;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.TextHelper;
import app.util.TimeFormatter;
import app.util.UserNameSpans;

/**
 * ViewHolder hiển thị sự kiện
 */
public class EventFeedHolder {
    boolean bound = false;
    Context context;
    private UserNameSpans textHelper;
    TextView eventText;
    ImageView eventImage;

    public EventFeedHolder(View view) {
        context = view.getContext();
        textHelper = new UserNameSpans();

        eventText = view.findViewById(R.id.tvEvent);
        eventImage = view.findViewById(R.id.imgEvent);
        bound = true;
    }

    public void bindEvent(TransferItem item, UserNameSpans.UserSelectListener listener, UserNameSpans.UserItemListener itemListener) {

        if (bound) {
            // The item's activity entry must be a Campaign; any other entry type fails this cast.
            Campaign campaign = (Campaign) item.getFile().entry;
            Glide.with(BaseApplication.getInstance())
                    .load(campaign.event.thumbnail)
                    .transition(
                            DrawableTransitionOptions.withCrossFade()
                    )
                    .into(eventImage);

            UserProfile user = campaign.account;
            // The current profile is shown as the localized 'you' string with no label; any other
            // account gets its username followed by its user label.
            String userName = user.getId() == AppConfig.getCurrentProfile().user.getId() ? context.getResources().getString(R.string.you) : user.username;
            if (user.getId() != AppConfig.getCurrentProfile().user.getId()) {
                userName += " " + UserNameSpans.getUserLabel(user);
            }

            String subject = "\"" + campaign.event.name + "\"";
            String action = TextHelper.actionText(item.getFile());

            String message = userName + " " + action + " " + subject
                    + " " + TimeFormatter.timeAgo(item.getFile().time, BaseApplication.getInstance())
                    + "  ";
            // The lengths come from the same pieces that are concatenated into message, so any
            // change to message's layout must change these arguments with it.
            textHelper.setUserSpans(eventText, true, user, userName.length(), action.length() + 2, subject.length(), message, listener, itemListener);
        }
    }
}
