/*
 * Binds one following-feed row about a room: the acting user's avatar, one styled sentence joining
 * user name, action text, quoted room name and elapsed time, the room thumbnail and click targets.
 * bindAction reads the user and room from the item's activity and sends avatar taps to
 * onAccountClick, action-button taps to onRoomEnter and thumbnail taps to onRoomClick on the
 * RoomAdapter listener.
 */
package app.feed3;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;

import app.avatar2.TransferItem;
import app.model2.Activity2;
import app.model2.Room;
import app.model2.UserProfile;
import app.roomlist.RoomAdapter;
import app.util.TextHelper;
import app.util.TimeFormatter;
import app.util.UserNameSpans;

/**
 * A following-feed row about a live room (someone opened, joined or sang in a room): the user's
 * avatar, "name action room time", the room thumbnail and an action button that enters the room.
 */
public class ActionViewHolder {
    final Activity activity;
    AvatarImage avatar;
    TextView actionText;
    ImageView roomThumbnail;
    public View actionButton;
    private final UserNameSpans textHelper = new UserNameSpans();

    public ActionViewHolder(View view, Activity activity) {
        this.activity = activity;
        avatar = view.findViewById(R.id.imgFAvatar);
        actionText = view.findViewById(R.id.tvFAction);
        roomThumbnail = view.findViewById(R.id.imgFBanner);
        actionButton = view.findViewById(R.id.btnAction);
    }

    public void bindAction(TransferItem item, UserNameSpans.UserSelectListener nameListener, final RoomAdapter.Listener listener, boolean compact) {
        Activity2 file = item.getFile();
        final UserProfile user = file.user;
        // An entry that is not a Room leaves room null; the button and thumbnail taps then hand
        // null to the listener.
        final Room room = file.entry instanceof Room ? (Room) file.entry : null;

        if (user != null) {
            avatar.setMsAccount(user);
            avatar.loadAvatar();
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAccountClick(user);
                }
            });
        }

        String userName = user != null ? user.username : "";
        String action = TextHelper.actionText(file);
        // Example: a room named Jam gives "Jam" with its quotes, length 5; no room or no name
        // gives an empty string.
        String roomName = room != null && room.name != null ? "\"" + room.name + "\"" : "";
        String time = TimeFormatter.timeAgo(file.time, activity);
        String text = userName + " " + action + " " + roomName + " " + time;
        // The lengths mark the name, the action with the two spaces around it, and the room in the
        // joined text; user Ann with action sang gives name length 3 and action length 6.
        textHelper.setUserSpans(actionText, true, user, userName.length(), action.length() + 2, roomName.length(), text, nameListener, null);

        if (room != null && room.thumbnail != null) {
            roomThumbnail.setVisibility(View.VISIBLE);
            Glide.with(activity).load(room.thumbnail).into(roomThumbnail);
        } else {
            // Compact rows drop the thumbnail's space with GONE; full rows keep the space with
            // INVISIBLE so the row keeps its layout.
            roomThumbnail.setVisibility(compact ? View.GONE : View.INVISIBLE);
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRoomEnter(room);
            }
        });
        roomThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRoomClick(room);
            }
        });
    }
}
