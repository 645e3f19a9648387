/*
 * Fills a feed row about a campaign event from the Campaign held as the entry of the item's file.
 * The constructor looks up the text, image and hot-icon views once. bind loads the event
 * thumbnail, then builds one sentence from the user name, action text, quoted event name and
 * relative time. It passes the lengths of those parts to UserNameSpans so the name can be
 * selected. The hot icon shows only while the event has not ended.
 */
package app.feed2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import app.avatar2.TransferItem;
import app.model2.Campaign;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.TextHelper;
import app.util.TimeFormatter;
import app.util.UserNameSpans;

public class EventHolder extends RecyclerView.ViewHolder {
    Context context;
    boolean bound = false;
    TextView eventText;
    ImageView eventImage;
    View hotIcon;
    private UserNameSpans textHelper;

    public EventHolder(View view) {
        super(view);

        context = view.getContext();
        textHelper = new UserNameSpans();

        eventText = view.findViewById(R.id.tvEvent);
        eventImage = view.findViewById(R.id.imgEvent);
        hotIcon = view.findViewById(R.id.icHot);

        bound = true;
    }

    public void bind(TransferItem transferItem, UserNameSpans.UserSelectListener nameSelect, UserNameSpans.UserItemListener terminate) {
        // bound becomes true only at the end of the constructor, so bind does nothing on a holder
        // whose view lookup did not finish.
        if (!bound) return;

        // The cast throws ClassCastException if the file's entry is not a Campaign, so this holder
        // must only get campaign items.
        Campaign campaign = ((Campaign)transferItem.getFile().entry);

        com.bumptech.glide.Glide.with(BaseApplication.getInstance())
                .load(campaign.event.thumbnail)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(eventImage);

        String end = "  ";
        String actionText = TextHelper.actionText(transferItem.getFile());

        UserProfile user = campaign.account;

        String userName;
        // When the event's account has the signed-in profile's id, the localized "you" string
        // replaces the username.
        if (user.getId() == AppConfig.getCurrentProfile().user.getId()) {
            userName = context.getResources().getString(R.string.you);
        } else {
            userName = user.username;
        }

        String post = "\"" + campaign.event.name + "\"";
        String time = (TimeFormatter.timeAgo(transferItem.getFile().time, BaseApplication.getInstance()));

        String text = userName + " " + actionText + " " + post + " " + time + end;

        // The lengths let the helper find each part of text: actionText.length()+2 covers the
        // action plus the single spaces on each side of it, and post.length() includes both quote
        // marks; an action of "joined" gives 8.
        textHelper.setUserSpans(eventText, true, user, userName.length(), actionText.length()+2, post.length(), text, nameSelect, terminate);

        // An exception from isEnded is only printed, and the icon then keeps whatever visibility
        // the recycled row had before.
        try {
            if (campaign.event.isEnded()) {
                hotIcon.setVisibility(View.GONE);
            } else {
                hotIcon.setVisibility(View.VISIBLE);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
