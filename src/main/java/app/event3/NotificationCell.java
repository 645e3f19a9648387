/*
 * Binds one notification row from an Activity2, building a single title sentence from an author
 * part, an action part and a content part, whose lengths are passed to UserNameSpans for styling.
 * Types 52 and 53 take a short path: they hide the avatar and follow controls, build their text
 * from a ShowRequest, and return early. Every other type shows the avatar and follow group and
 * derives the author label, content name and action phrase from the entry's class and the type
 * code. It then picks one span call by type or author. Follow state comes from the current
 * profile's joined list, and stale notifications get the bg_event background.
 */
package app.event3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.customview.TextViewWithImages;

import app.util.TextHelper;
import app.util.TimeFormatter;
import app.util.UserNameSpans;

import app.model2.Activity2;
import app.model2.ChatMessage;
import app.model2.Club;
import app.model2.Comment;
import app.model2.Record;
import app.model2.Postcard;
import app.model2.PinnedLink;
import app.model2.Room;
import app.model2.RewardConfig;
import app.model2.ShopItem2;
import app.model2.SessionManager;
import app.model2.ShowRequest;
import app.model2.UserProfile;

import v9.AppConfig;
import app.util2.AppHelper;

/**
 * Views are found once in the constructor, and each bind path sets the visibility of the views it
 * depends on so nothing from an earlier row shows through.
 */
public class NotificationCell {

    Context context;
    View rootView;
    LinearLayout cellLayout;
    TextView titleText;
    HelveticaNeueLightTextView timeText;
    AvatarImage avatar;
    CheckBox followCheck;
    ProgressBar loadingBar;
    TextViewWithImages messageText;
    UserNameSpans spanHelper;
    ImageView defaultAvatarView;
    Drawable defaultAvatar;

    ImageView cmhIcon;

    View followGroup;

    public NotificationCell(View rootView, Context context) {
        this.rootView = rootView;
        this.spanHelper = new UserNameSpans();

        // Resolves ava_default from the context's theme. recycle() releases the TypedArray and has
        // to come after getDrawable has read it.
        int[] attrs = new int[]{R.attr.ava_default};
        this.context = context;
        TypedArray ta = context.obtainStyledAttributes(attrs);
        defaultAvatar = ta.getDrawable(0);
        ta.recycle();


        cellLayout = rootView.findViewById(R.id.lnCell);
        titleText = rootView.findViewById(R.id.tvNotifyTitle);
        timeText = rootView.findViewById(R.id.tvTime);
        avatar = rootView.findViewById(R.id.imgFAvatar);
        cmhIcon = rootView.findViewById(R.id.img_notify_cmh);
        followCheck = rootView.findViewById(R.id.cbFollow);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        messageText = rootView.findViewById(R.id.tvDuetMessage);
        defaultAvatarView = rootView.findViewById(R.id.img_avatar_default);

        followGroup = rootView.findViewById(R.id.view_follow_group);
    }

    /**
     * Returns true when the current profile's joined list contains the user; this drives the
     * follow checkbox.
     */
    private boolean isFollowing(UserProfile userProfile) {
        SessionManager appProfile = AppConfig.getCurrentProfile();

        return appProfile.isInJoinedList(userProfile);
    }

    public void bind(Activity2 notify, UserNameSpans.UserItemListener listener) {
        // The title color is reset on every bind because the reject branches below switch it to a
        // fixed color.
        titleText.setTextColor(context.getResources().getColor(R.color.kTableViewLabelColor));

        if (notify.type == 52 || notify.type == 53) {
            cmhIcon.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.GONE);
            // defaultAvatarView and cmhIcon are null-checked before use, unlike the other views.
            if (defaultAvatarView != null) {
                defaultAvatarView.setVisibility(View.GONE);
            }
            followCheck.setVisibility(View.GONE);

            followGroup.setVisibility(View.GONE);

            String notiText = "";
            String mobileMessageBox = null;

            // The cast runs before the instanceof check below, so both types 52 and 53 expect a
            // ShowRequest entry.
            ShowRequest showRequest = ((ShowRequest) notify.entry);

            if (notify.type == 52) {
                if (notify.entry instanceof ShowRequest) {
                    // State 1 appends the time slot as HH:mm - HH:mm; timeStart and timeEnd are in
                    // seconds, hence the multiplication by 1000L. States 2 and 3 put resultMessage
                    // into the text and use the fixed color. Any other state leaves notiText
                    // empty.
                    if (showRequest.state == 1) {
                        notiText = context.getString(R.string.action_message_cmh_approve);
                        mobileMessageBox = TimeFormatter.formatDate(showRequest.timeSlot.timeStart * 1000L, "HH:mm") + " - " + TimeFormatter.formatDate(showRequest.timeSlot.timeEnd * 1000L, "HH:mm");
                    } else if (showRequest.state == 2) {
                        notiText = context.getString(R.string.action_message_cmh_reject, showRequest.resultMessage);
                        titleText.setTextColor(Color.parseColor("#ffe50000"));
                    } else if (showRequest.state == 3) {
                        notiText = context.getString(R.string.action_message_cmh_reject_illegal, showRequest.resultMessage);
                        titleText.setTextColor(Color.parseColor("#ffe50000"));
                    }
                }
            } else if (notify.type == 53) {
                notiText = context.getString(R.string.action_message_cmh_viewed);
                mobileMessageBox = ((ShowRequest) notify.entry).viewers + " " + context.getString(R.string.people);
            }
            // For example, notiText 'A' with a box of '20:00 - 21:00' gives 'A 20:00 - 21:00'.
            // With no box, fullText is just notiText.
            String fullText = notiText;
            if (!TextUtils.isEmpty(mobileMessageBox)) {
                fullText = notiText + " " + mobileMessageBox;
            }
            if (notify.type == 52) {
                if (showRequest.state == 3 || showRequest.state == 2) {
                    titleText.setText(fullText);
                } else {
                    // Colors only the tail, from notiText.length() to the end, which is the space
                    // plus the time slot or the viewer count.
                    spanHelper.setColoredRange(titleText, fullText, notiText.length(), fullText.length());
                }
            } else if (notify.type == 53) {
                spanHelper.setColoredRange(titleText, fullText, notiText.length(), fullText.length());
            }

            timeText.setText("" + TimeFormatter.timeAgo(notify.time, context));

            if (notify.isStale()) {
                rootView.setBackgroundColor(rootView.getResources().getColor(R.color.bg_event));
            } else {
                rootView.setBackgroundColor(rootView.getResources().getColor(R.color.white));
            }

            // Returns before the general path, so its avatar, follow and span logic never runs for
            // these rows.
            return;
        } else {
            if (cmhIcon != null) {
                cmhIcon.setVisibility(View.GONE);
            }
        }
        avatar.setVisibility(View.VISIBLE);
        followCheck.setVisibility(View.VISIBLE);

        followGroup.setVisibility(View.VISIBLE);

        // An empty or null name becomes a_friend. Other users' names get the label from
        // getUserLabel appended, while the current user's name is left without it.
        String notiAuthor = notify.user.username;
        if (AppHelper.isEmptyOrNull(notiAuthor)) {
            notiAuthor = context.getString(R.string.a_friend);
        } else if (notify.user.getId() != AppConfig.getCurrentProfile().user.getId()) {
            notiAuthor += " " + UserNameSpans.getUserLabel(notify.user);
        }

        // For type 1001, the users from index 1 onward are appended with commas; index 0 is not
        // added here.
        if (notify.type == 1001 && notify.users.size() > 1) {
            for (int i = 1; i < notify.users.size(); i++)
                notiAuthor += ", " + notify.users.get(i).username;
        }

        if (notify.type == 50) {
            if (notify.entry instanceof ChatMessage && ((ChatMessage) notify.entry).anonymous) {
                notiAuthor = context.getString(R.string.anonymous);
            }
        }

        // Anonymous special messages show the default avatar image instead of loading the sender's
        // avatar.
        if (notify.type == 50 && notify.entry instanceof ChatMessage && ((ChatMessage) notify.entry).anonymous) {
            if (defaultAvatarView != null) {
                defaultAvatarView.setVisibility(View.VISIBLE);
            }
            avatar.setVisibility(View.GONE);
        } else {
            if (defaultAvatarView != null) {
                defaultAvatarView.setVisibility(View.GONE);
            }
            avatar.setVisibility(View.VISIBLE);
            // Type 60 shows the avatar of the entry's user rather than that of the notification's
            // user.
            if (notify.type == 60 && notify.entry instanceof UserProfile) {
                avatar.setMsAccount((UserProfile) notify.entry);
            } else {
                avatar.setMsAccount(notify.user);
            }
            avatar.loadAvatar();
        }

        String notiContent = null;
        if (notify.entry instanceof UserProfile) {
            // An entry that is the current user is shown as the 'you' string.
            if (((UserProfile) notify.entry).getId() == AppConfig.getCurrentProfile().user.getId()) {
                notiContent = context.getResources().getString(R.string.you);
            } else {
                notiContent = ((UserProfile) notify.entry).username;
            }
        } else if (notify.entry instanceof Record) {
            // Record names carry a trailing space, which ends up before the sentence's final
            // space.
            notiContent = ((Record) notify.entry).name + " ";
        } else if (notify.entry instanceof Postcard) {
            if (((Postcard) notify.entry).card != null) {
                notiContent = ((Postcard) notify.entry).card.name;
            } else {
                notiContent = "N/A";
            }
        } else if (notify.entry instanceof PinnedLink) {
            notiContent = ((PinnedLink) notify.entry).name;
        } else if (notify.entry instanceof Comment) {
            if (((Comment) notify.entry).record.name == null) {
                notiContent = context.getResources().getString(R.string.a_record);
            } else {
                notiContent = ((Comment) notify.entry).record.name;
            }

            // For type 13 with more than one comment, the author becomes 'author and N
            // other_people' with N = commentCount - 1; for example, 4 comments give N = 3.
            if (((Comment) notify.entry).record.commentCount > 1L && notify.type == 13) {
                notiAuthor = String.format("%s %s %d %s", notiAuthor, context.getString(R.string.and), ((Comment) notify.entry).record.commentCount - 1L, context.getString(R.string.other_people));
            }
        } else if (notify.entry instanceof ShopItem2) {
            ShopItem2 item = (ShopItem2) notify.entry;
            if (item != null) {
                notiContent = ((ShopItem2) notify.entry).name;
            }
        } else if (notify.entry instanceof ChatMessage) {
            if (notify.type == 50) {
                ChatMessage chatMessage = (ChatMessage) notify.entry;
                notiContent = context.getString(R.string.notify_special_message, chatMessage.effect != null ? chatMessage.effect.name : "");
            } else if (notify.type == 51) {
                notiContent = context.getString(R.string.your_special_message);
            }
        } else if (notify.entry instanceof Room) {
            notiContent = ((Room) notify.entry).name;
        } else if (notify.entry instanceof Club) {
            notiContent = ((Club) notify.entry).getName();
        }

        String actionString;
        // Action phrases are padded with a space on each side, so concatenation needs no
        // separators. Type 2002 uses an empty phrase and type 100 uses the raw message with a
        // leading space.
        if (notify.type == 22) {
            actionString = " " + context.getString(R.string.duet_sing_complete) + " ";
        } else if (notify.type == 1001) {
            if (notify.entry instanceof RewardConfig) {
                RewardConfig config = (RewardConfig) notify.entry;
                // The lixi text takes its count from RewardConfig.amount here and from
                // ShopItem2.pieces in the next branch.
                actionString = " " + String.format(context.getString(R.string.gave_you_a_lixi), config.amount) + " ";
            } else if (notify.entry instanceof ShopItem2) {
                ShopItem2 shopItem2 = (ShopItem2) notify.entry;
                actionString = " " + String.format(context.getString(R.string.gave_you_a_lixi), shopItem2.pieces) + " ";
            } else
                actionString = " " + context.getString(R.string.donate_presents_at) + " ";
        } else if (notify.type == 18) {
            actionString = " " + context.getString(R.string.gave_you_the_song) + " ";
        } else if (notify.type == 50) {
            actionString = " " + context.getString(R.string.action_send_special_mess) + " ";
        } else if (notify.type == 51) {
            actionString = " " + context.getString(R.string.action_reply_special_mess) + " ";
        } else if (notify.type == 40) {
            actionString = " " + context.getString(R.string.action_create_room) + " ";
        } else if (notify.type == 41) {
            actionString = " " + context.getString(R.string.action_join_room) + " ";
        } else if (notify.type == 42) {
            actionString = " " + context.getString(R.string.action_invite_room) + " ";
        } else if (notify.type == 95) {
            actionString = " " + context.getString(R.string.gc_noti_invite) + " ";
        } else if (notify.type == 2002) {
            actionString = "";
        } else if (notify.type == 100) {
            actionString = " " + notify.message;
        } else {
            // Any other type gets its phrase from TextHelper.actionVerb.
            actionString = TextHelper.actionVerb(notify, false);
        }

        if (notify.type == 21) {
            if (messageText != null) {
                // Only type 21 writes to messageText, so for other types the view keeps whatever
                // text it already had.
                messageText.setText("[img src=noti_kara_invite_3x/] " + notify.message);
            }
        }

        // The sentence is author + action + content + a space. The lengths passed below mark each
        // part in that order, and a null or empty content counts as 0.
        String notiText;
        if (!TextUtils.isEmpty(notiContent)) {
            notiText = notiAuthor + actionString + notiContent + " ";
        } else {
            notiText = notiAuthor + actionString + " ";
        }

        if (notify.type == 60) {
            String married = context.getString(R.string.action_birthday_3);
            String middleText;
            String birthdayWord;

            String username = notiAuthor;
            if (notify.entry instanceof UserProfile) {
                username = ((UserProfile) notify.entry).username;

                if (AppHelper.isEmptyOrNull(username)) {
                    username = context.getString(R.string.a_friend);
                }
            }

            birthdayWord = context.getString(R.string.action_birthday_1);
            middleText = context.getString(R.string.action_birthday_2);
            // Type 60 builds 'word1 name word2 name word3', and the four offsets are the two name
            // ranges. With birthdayWord length 5, username length 3 and middleText length 4, they
            // are 6 to 9 and 15 to 18.
            String notiBirthdayText = birthdayWord + " " + username + " " + middleText + " " + username + " " + married;
            spanHelper.setNotificationRange(notify, titleText, notiBirthdayText,
                    birthdayWord.length() + 1,
                    birthdayWord.length() + 1 + username.length(),
                    birthdayWord.length() + 3 + username.length() + middleText.length(),
                    birthdayWord.length() + 3 + username.length() * 2 + middleText.length(), false, listener);
        } else if (notify.type == 2002) {
            // Author and fixed text are split by a newline. The follow group is hidden, so later
            // binds of this row that set followGroup visible bring it back.
            String notiWarningText = notiAuthor + "\n" + context.getString(R.string.hv_noti_cell);
            spanHelper.setNotificationColored(notify, titleText, notiWarningText, notiAuthor.length(),
                    0, notiContent != null ? notiContent.length() : 0, true, null);

            // The follow checkbox and loading bar are hidden too, and forceLayout flags the row
            // for a new layout pass after these visibility changes.
            followCheck.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);

            ViewGroup layout = rootView.findViewById(R.id.lnHeader);

            followGroup.setVisibility(View.GONE);

            rootView.forceLayout();
        } else if (notify.user.getId() == 131L) {
            // Notifications whose author has id 131 get the same hidden follow controls as type
            // 2002, but keep the full built sentence.
            spanHelper.setNotificationText(notify, titleText, notiText, notiAuthor.length(), actionString.length(), notiContent != null ? notiContent.length() : 0, true, listener, false);

            followCheck.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);

            ViewGroup layout = rootView.findViewById(R.id.lnHeader);

            followGroup.setVisibility(View.GONE);

            rootView.forceLayout();
        } else if (notify.type == 95) {
            // Type 95 appends a postfix after the trailing space and passes the author's VIP
            // state.
            notiText += context.getString(R.string.gc_noti_invite_postfix);
            spanHelper.setNotificationText(notify, titleText, notiText, notiAuthor.length(), actionString.length(), notiContent != null ? notiContent.length() : 0, false, listener, notify.user.isVip());
            followCheck.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
        } else if (notify.type == 100) {
            spanHelper.setNotificationText(notify, titleText, notiText, notiAuthor.length(), actionString.length(), notiContent != null ? notiContent.length() : 0, true, listener, false);
        } else {
            // The default path shows the follow checkbox and passes the author's VIP state for
            // styling.
            spanHelper.setNotificationText(notify, titleText, notiText, notiAuthor.length(), actionString.length(), notiContent != null ? notiContent.length() : 0, false, listener, ((UserProfile) (notify.user)).isVip());
            followCheck.setVisibility(View.VISIBLE);
        }

        timeText.setText("" + TimeFormatter.timeAgo(notify.time, context));

        // For type 60, the follow state is checked against the entry's user, matching the avatar
        // shown for that type.
        UserProfile checkFollowUser = notify.user;
        if (notify.type == 60) {
            if (notify.entry instanceof UserProfile)
                checkFollowUser = (UserProfile) notify.entry;
        }

        // The checked state is set on every bind, so a reused checkbox never keeps the previous
        // row's state.
        if (isFollowing(checkFollowUser)) {
            followCheck.setChecked(true);
        } else
            followCheck.setChecked(false);

        if (notify.type == 50) {
            if (notify.entry instanceof ChatMessage && ((ChatMessage) notify.entry).anonymous) {
                followCheck.setVisibility(View.GONE);
            }
        }

        // Types 44 and 70 replace the styled title with the raw message when one is present,
        // overriding the spans set above.
        if (notify.type == 44 || notify.type == 70) {
            if (notify.message != null) {
                titleText.setText(notify.message);
            }
        }

        // Stale rows get bg_event and all others white, the same rule as in the early-return path.
        if (notify.isStale()) {
            rootView.setBackgroundColor(rootView.getResources().getColor(R.color.bg_event));
        } else {
            rootView.setBackgroundColor(rootView.getResources().getColor(R.color.white));
        }

    }
}
