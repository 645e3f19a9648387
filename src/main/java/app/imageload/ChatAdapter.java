/*
 * Turns a chat room's messages into ListView rows. setChatRoom stores the room and its message
 * list, and notifyDataSetChanged copies the room's messages into the adapter's own Vector, which
 * every count, item and view lookup reads. getItemViewType sorts each message into a row kind by
 * hidden flag, type, attachment count and ownership. getView then inflates or reuses the matching
 * layout and binds it, sharing bindSender, hideUsername and updateSendStatus across the message
 * rows. Avatar taps, media taps and long presses are packed into values and passed to the listener
 * from setClickListener with ViewChatScreen action codes; only resending a failed message goes
 * straight to the chat room.
 */
package app.imageload;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.chat.views.ViewChatScreen;
import com.tortefen.mykara.chat.views.PhotoGallery;
import com.tortefen.mykara.chat.views.RecordThumbnailHolder;
import com.tortefen.mykara.chat.views.RecordCellView;

import app.util.SpannableTextBuilder;
import app.util.UserNameSpans;

import app.util2.AppHelper;

import v9.AppConfig;

import app.model2.UserProfile;
import app.model2.ActivityStore;
import app.model2.Record;

import app.json.SafeJsonObject;

import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;

import app.chat.ChatObject;
import app.chat.ChatConversation;
import app.chat.ChatMessage;
import app.chat.ConversationHistory;

import java.util.Vector;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;

import com.bumptech.glide.signature.ObjectKey;

@SuppressWarnings("deprecation")
public class ChatAdapter extends BaseAdapter {

    /**
     * Snapshot of the room's messages, rebuilt only inside notifyDataSetChanged. Positions given
     * to getItem and getItemViewType index into it, so any change to the room's list reaches the
     * rows only after that method runs.
     */
    Vector<ChatMessage> messages = new Vector<ChatMessage>();
    /**
     * Receives ACTION_PLAY, ACTION_PHOTO, ACTION_PROFILE and ACTION_MENU events. Rows call it
     * without a null check, so it has to be set before any row can be tapped or long-pressed.
     */
    ResultCallback clickListener;
    /**
     * chatRoom and chatMembers are set together by setChatRoom and read without null checks by
     * getView and the bind helpers, so setChatRoom must run before the list asks for its first
     * view. chatMembers decides where a new run of messages starts.
     */
    ChatObject chatRoom;
    ConversationHistory chatMembers;

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position < messages.size()) {
            return messages.elementAt(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps a separate recycle pool for each type; getItemViewType returns values
        // from 0 to 11, all below this count.
        return 13;
    }

    @Override
    public int getItemViewType(int position) {
        // Hidden messages take code 10 whatever their type. Otherwise type 0 text gives 0 or 1,
        // 205 gives 2 (conversation start), 206 gives 3 (user status), type 4 records give 4 or 5,
        // type 1 photos give 6 or 7 for one attachment and 8 or 9 for more, and 200 gives 11
        // (notice). In each pair the even code is for own messages, so a photo message with three
        // attachments from someone else maps to 9.
        ChatMessage msg = messages.elementAt(position);
        if (msg.isHidden()) return 10;
        if (msg.getType() == 0) {
            if (msg.isMine()) {
                return 0;
            } else {
                return 1;
            }
        } else if (msg.getType() == 205) {
            return 2;
        } else if (msg.getType() == 206) {
            return 3;
        } else if (msg.getType() == 4) {
            if (msg.isMine()) {
                return 4;
            } else {
                return 5;
            }
        } else if (msg.getType() == 1) {
            if (msg.getAttachmentCount() > 1) {
                if (msg.isMine()) {
                    return 8;
                } else {
                    return 9;
                }
            } else {
                if (msg.isMine()) {
                    return 6;
                } else {
                    return 7;
                }
            }
        } else if (msg.getType() == 200) {
            return 11;
        } else {
            // Unknown types are logged and then fall through to 0, so they are drawn with the
            // own-text layout.
            AppHelper.logError("Unknow message type: " + msg.getType());
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // viewType picks the layout. Most branches reuse convertView only when its root id matches
        // the layout they need, since the root id shows which layout was inflated into it.
        int viewType = getItemViewType(position);

        final ChatMessage msg = (ChatMessage) getItem(position);

        if (viewType == 10) {
            // Hidden messages get a freshly inflated placeholder on every call; the recycled view
            // is not used.
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_null, null);

        } else if (viewType == 0 || viewType == 1) { /// text msg
            if (viewType == 0) {
                convertView = convertView != null && convertView.getId() == R.id.cell_row_toright ? convertView : null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_toright, null);
                }
            } else {
                convertView = convertView != null && convertView.getId() == R.id.cell_row_toleft ? convertView : null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_toleft, null);
                }
            }

            // Own rows use the current profile; other rows look the sender up by id. When the
            // sender is not found, the row is returned as inflated or recycled, without binding.
            final UserProfile user = msg.isMine() ? AppConfig.getCurrentProfile().user : ActivityStore.findById(msg.getSenderUserId());
            if (user == null) {
                return convertView;
            }

            // bindSender runs first. The visibility block below then overrides its username
            // visibility, and hideUsername hides the name for own messages. The result is that a
            // name shows only at the start of a run, in a non-private room, and for someone else's
            // message.
            bindSender(msg, convertView);

            FrameLayout contentFrame = convertView.findViewById(R.id.chat_content_frame);
            float alpha = 0.7F;
            // Rows are drawn at 0.7 alpha. Only messages read back from the server with status 1 are raised to
            // 0.9.
            if (msg.read && msg.status == 1) {
                alpha = 0.9F;
            }
            // At the start of a run the avatar is shown. Inside a run the avatar is INVISIBLE,
            // which keeps its layout space, and the username is GONE.
            if (chatMembers.startsNewRun(msg)) {
                convertView.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.tvUsername).setVisibility(isPrivateRoom() ? View.GONE : View.VISIBLE);
            } else {
                convertView.findViewById(R.id.avatar).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.tvUsername).setVisibility(View.GONE);
            }
            hideUsername(msg, convertView);
            contentFrame.setAlpha(alpha);
            // The tag carries the message to showMessageMenu, which reads it back from the
            // long-pressed view.
            contentFrame.setTag(msg);
            contentFrame.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showMessageMenu(v);
                    return true;
                }
            });

            if (viewType == 0) {
                // For own text rows, status 3 marks a failed send. The resend button's tag
                // supplies the message, so a click re-sends the message the recycled button
                // currently shows rather than the one it was first bound to.
                if (msg.status == 3) {
                    convertView.findViewById(R.id.chat_resend).setTag(msg);
                    convertView.findViewById(R.id.chat_resend).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.chat_resend).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatMessage msg = (ChatMessage) v.getTag();
                            chatRoom.sendMessage(msg);
                        }
                    });
                } else {
                    convertView.findViewById(R.id.chat_resend).setVisibility(View.GONE);
                }
            }

            TextView tvMsg = convertView.findViewById(R.id.chat_msg);
            // Status 2 replaces the text with the deleted-message string.
            if (msg.status == 2) {
                tvMsg.setText(convertView.getContext().getString(R.string.chat_msg_deleted));
            } else {
                tvMsg.setText(msg.getDisplayText());
            }
            // Bubble background and text colour follow the sender's level, not the message.
            styleVipName(tvMsg, user);
            // Only own rows show a send status line.
            if (viewType == 0) {
                updateSendStatus(msg, convertView);
            }
        } else if (viewType == 2) {
            convertView = convertView != null && convertView.getId() == R.id.cell_row_begin_conversation ? convertView : null;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_begin_conversation, null);
            }
            ((TextView) convertView.findViewById(R.id.tvDateBegin)).setText(msg.getDisplayText());
        } else if (viewType == 3) {
            convertView = convertView != null && convertView.getId() == R.id.cell_row_userstatus ? convertView : null;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_status, null);
            }

            // In group rooms, status 3 on a status row means the user is online. The name and both
            // suffixes then use translucent blue (ARGB 0xa00000ff); any other status uses opaque
            // grey with the offline strings.
            boolean isMultiChat = chatRoom.isGroup();
            if (isMultiChat) {
                final String suffix0;
                final String suffix1;

                if (msg.status == 3) {
                    suffix0 = convertView.getContext().getString(R.string.chat_user_status0_online);
                    suffix1 = convertView.getContext().getString(R.string.chat_user_status1_online);
                } else {
                    suffix0 = convertView.getContext().getString(R.string.chat_user_status0_offline);
                    suffix1 = convertView.getContext().getString(R.string.chat_user_status1_offline);
                }

                TextView tvFUserName = convertView.findViewById(R.id.tvFUserName);
                tvFUserName.setText(msg.getDisplayText() + " ");
                tvFUserName.setTextColor(msg.status == 3 ? 0xa00000ff : 0xff808080);

                TextView tvOffline = convertView.findViewById(R.id.tvOffline);
                tvOffline.setText(suffix0);
                tvOffline.setTextColor(msg.status == 3 ? 0xa00000ff : 0xff808080);

                TextView tvOffline2 = convertView.findViewById(R.id.tvOffline2);
                tvOffline2.setText(suffix1);
                tvOffline2.setTextColor(msg.status == 3 ? 0xa00000ff : 0xff808080);
            } else {
                // Outside groups the row shows the old-version notice built as HTML. tvFUserName
                // is cleared because the name is embedded in tvOffline instead.
                final String userOld = convertView.getContext().getString(R.string.chat_user_old_version1);
                final String userOld2 = convertView.getContext().getString(R.string.chat_user_old_version2);
                final String userOld3 = convertView.getContext().getString(R.string.chat_user_old_version3);

                // The name is HTML-escaped so characters such as < in a display name render as
                // text and not as markup. For a name Ann, txt becomes <b>Ann&nbsp</b> + userOld +
                // &nbsp<b>Ann&nbsp</b> + userOld2.
                String displayName = msg.getDisplayText() != null ? TextUtils.htmlEncode(msg.getDisplayText()) : null;
                String txt = "<b>" + displayName + "&nbsp</b>" + userOld + "&nbsp" + "<b>" + displayName + "&nbsp</b>" + userOld2;

                TextView tvFUserName = convertView.findViewById(R.id.tvFUserName);
                tvFUserName.setText("");

                TextView tvOffline = convertView.findViewById(R.id.tvOffline);

                tvOffline.setText(Html.fromHtml(txt));
                tvOffline.setTextColor(0xff808080);

                TextView tvOffline2 = convertView.findViewById(R.id.tvOffline2);
                tvOffline2.setText(userOld3);
                tvOffline2.setTextColor(0xff808080);
            }

        } else if (viewType == 4 || viewType == 5) {
            /// record msg
            if (viewType == 4) {
                convertView = convertView != null && convertView.getId() == R.id.cell_row_record_toright ? convertView : null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_record_toright, null);
                    // A RecordCellView is created only when the layout is freshly inflated and
                    // kept as the view's tag, so recycled record rows reuse that holder through
                    // the cast below.
                    convertView.setTag(new RecordCellView(convertView, parent.getContext()));
                }

            } else {
                convertView = convertView != null && convertView.getId() == R.id.cell_row_record_toleft ? convertView : null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_record_toleft, null);
                    convertView.setTag(new RecordCellView(convertView, parent.getContext()));
                }
            }

            final UserProfile user = msg.isMine() ? AppConfig.getCurrentProfile().user : ActivityStore.findById(msg.getSenderUserId());
            if (user == null) {
                return convertView;
            }

            bindSender(msg, convertView);

            TextView tvFCaptionrecord = convertView.findViewById(R.id.tvFCaptionrecord);

            if (viewType == 4) {
                // Caption gravity follows the side of the bubble: right for own records, left for
                // others.
                LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) tvFCaptionrecord.getLayoutParams();
                parms.gravity = Gravity.RIGHT;
                tvFCaptionrecord.setLayoutParams(parms);

            } else {
                LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) tvFCaptionrecord.getLayoutParams();
                parms.gravity = Gravity.LEFT;
                tvFCaptionrecord.setLayoutParams(parms);
            }

            ((RecordCellView) convertView.getTag()).bind(msg, new ResultCallback() {
                @Override
                public void onResult(Object sender, int status, Object value) {


                }
            });

            bindSender(msg, convertView);
            // Hides the username on own records after bindSender may have made it visible.
            hideUsername(msg, convertView);
            // thumb_frame's tag gives both the long-press menu and the tap handler their message.
            convertView.findViewById(R.id.thumb_frame).setTag(msg);
            convertView.findViewById(R.id.thumb_frame).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showMessageMenu(v);
                    return true;
                }
            });
            // A tap plays the message's media record through ACTION_PLAY; a message without a
            // record does nothing.
            convertView.findViewById(R.id.thumb_frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatMessage msg = (ChatMessage) v.getTag();
                    Record record = msg.media;
                    if (record != null) {
                        clickListener.onResult(null, ViewChatScreen.ACTION_PLAY, record);
                    }
                }
            });
            if (viewType == 4) {
                updateSendStatus(msg, convertView);
            }

        } else if (viewType == 6 || viewType == 7) { /// image msg (1)
            convertView = convertView != null &&
                    ((viewType == 6 && convertView.getId() != R.id.cell_row_photo_toright) ||
                            (convertView.getId() != R.id.cell_row_photo_toleft))
                    ? null : convertView;
            if (convertView == null) {
                if (viewType == 6) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_photo_toright, null);

                } else {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_photo_toleft, null);

                }
            }

            // A new holder is built and set as the tag on every call. When it reports status 1 the
            // adapter refreshes, which copies the messages from the room again and redraws the
            // rows.
            RecordThumbnailHolder viewHolder = new RecordThumbnailHolder(convertView, parent.getContext(), new StatusCallback() {
                @Override
                public void onStatus(int status, String message) {
                    if (status == 1) {
                        notifyDataSetChanged();
                    }
                }
            });
            convertView.setTag(viewHolder);

            final UserProfile user = msg.isMine() ? AppConfig.getCurrentProfile().user : ActivityStore.findById(msg.getSenderUserId());
            if (user == null) {
                return convertView;
            }

            // Binding comes after the sender check, so a row whose sender is not found keeps its
            // new holder but never binds the message.
            viewHolder.bind(msg);

            bindSender(msg, convertView);
            hideUsername(msg, convertView);
            convertView.findViewById(R.id.thumb_frame).setTag(msg);
            convertView.findViewById(R.id.thumb_frame).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showMessageMenu(v);
                    return true;
                }
            });
            // A tap opens the photo viewer at index 0, the only image in a single-photo row, with
            // the message packed in a SafeJsonObject.
            convertView.findViewById(R.id.thumb_frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatMessage msg = (ChatMessage) v.getTag();
                    SafeJsonObject option = new SafeJsonObject();
                    option.putSafe(msg, "message");
                    option.putInt(0, "index");
                    clickListener.onResult(null, ViewChatScreen.ACTION_PHOTO, option);
                }
            });

            if (viewType == 6) {
                updateSendStatus(msg, convertView);
            }
        } else if (viewType == 8 || viewType == 9) { /// image msg (n)
            convertView = convertView != null &&
                    ((viewType == 8 && convertView.getId() != R.id.cell_row_photos_toright) ||
                            (convertView.getId() != R.id.cell_row_photos_toleft))
                    ? null : convertView;
            if (convertView == null) {
                if (viewType == 8) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_photos_toright, null);
                } else {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_photos_toleft, null);
                }
            }
            // PhotoGallery reports status 1 for a photo tap, forwarded as ACTION_PHOTO with its
            // sender and value. It reports status 2 for a long press. In that case value must be a
            // View whose tag is the ChatMessage, because showMessageMenu casts that tag.
            PhotoGallery gallery = new PhotoGallery(msg, (FrameLayout) convertView.findViewById(R.id.framePhotos), new ResultCallback() {
                @Override
                public void onResult(Object sender, int status, Object value) {
                    if (status == 1) {
                        clickListener.onResult(sender, ViewChatScreen.ACTION_PHOTO, value);
                    } else if (status == 2) {
                        showMessageMenu((View) value);
                    }


                }
            });
            // The gallery replaces whatever tag the recycled view held.
            convertView.setTag(gallery);

            final UserProfile user = msg.isMine() ? AppConfig.getCurrentProfile().user : ActivityStore.findById(msg.getSenderUserId());
            if (user == null) {
                return convertView;
            }

            bindSender(msg, convertView);
            hideUsername(msg, convertView);
            if (viewType == 8) {
                updateSendStatus(msg, convertView);
            }
        } else if (viewType == 11) { /// notice
            // Notice rows are inflated anew on every call and never reuse convertView.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_row_notice, null);
            TextView tvNotice = convertView.findViewById(R.id.tvNotice);
            bindNotice(msg, tvNotice);
        } else {
            convertView = new View(parent.getContext());
            AppHelper.logError("Could not find cell's type");
        }
        return convertView;
    }

    public void setClickListener(ResultCallback listener) {
        clickListener = listener;
    }

    /**
     * Stores the room and its message list, then refreshes, which fills messages from the new room
     * and redraws.
     */
    public void setChatRoom(ChatObject chatRoom) {
        this.chatRoom = chatRoom;
        this.chatMembers = chatRoom.getMessageList();
        notifyDataSetChanged();
    }

    /**
     * Sets the username's visibility from startsNewRun and fills it through UserNameSpans. It
     * loads the avatar with Glide and points the avatar tap at ACTION_PROFILE for this message's
     * sender.
     */
    void bindSender(ChatMessage msg, View convertView) {
        final TextView tvUsername = convertView.findViewById(R.id.tvUsername);

        // Errors while setting visibility are only printed, so binding continues.
        try {
            if (tvUsername != null) {
                if (chatMembers.startsNewRun(msg)) {
                    tvUsername.setVisibility(View.VISIBLE);
                } else {
                    tvUsername.setVisibility(View.GONE);
                }
            } else {
                AppHelper.logError("----------???");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        final UserProfile user = msg.isMine() ? AppConfig.getCurrentProfile().user : ActivityStore.findById(msg.getSenderUserId());

        // Only a visible name is filled in; when no sender is found the name is hidden instead.
        if (tvUsername.getVisibility() == View.VISIBLE) {
            if (user != null) {
                UserNameSpans.setUserText(user, tvUsername);
            } else {
                tvUsername.setVisibility(View.GONE);
            }
        }
        String avatar = user.getAvatar();
        int avatarVer = UserProfile.getAvatarVersion(user);

        // fall back to the conversation avatar when the user has none
        if (AppHelper.isEmptyOrNull(avatar) && !AppHelper.isEmptyOrNull(chatRoom.conversation.avatar)) {
            avatar = chatRoom.conversation.avatar;
            // The URL's hash becomes the version, so the cache entry changes whenever the
            // conversation avatar URL changes.
            avatarVer = AppHelper.hashString(avatar);
        }

        ImageView imvAvatar = convertView.findViewById(R.id.avatar);
        // Glide keys its cache on the signature as well as the URL, so a new avatarVer forces a
        // reload instead of reusing the cached image. The avatar loads only at the start of a run.
        if (chatMembers.startsNewRun(msg)) {
            Glide.with(BaseApplication.getInstance()).load(avatar)
                    .apply(new RequestOptions()
                            .signature(new ObjectKey(avatarVer))
                            .placeholder(R.drawable.avatar_default_red))
                    .into(imvAvatar);
            imvAvatar.setVisibility(View.VISIBLE);
        } else {
            imvAvatar.setVisibility(View.INVISIBLE);
        }
        // The listener captures this call's user and is replaced on every bind, so a recycled row
        // opens the profile of the sender it now shows.
        imvAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onResult(null, ViewChatScreen.ACTION_PROFILE, user);
            }
        });
        // This plain text replaces what UserNameSpans.setUserText set above: the "you" string for
        // own messages, the username otherwise.
        if (msg.isMine()) {
            tvUsername.setText(R.string.you);
        } else {
            tvUsername.setText(user.username);
        }
    }

    /**
     * Chooses a string resource by subtype. mask 1 means the format takes the sender name and then
     * the message text, both bolded; mask 0 means it takes only the text. For example, subtype 14
     * formats chat_notify_user_kicked with (sender name, text). Subtypes 11 and 13 share the
     * added-user string.
     */
    void bindNotice(ChatMessage msg, TextView tvNotice) {
        int mask = 0;
        int msgResId = 0;

        switch (msg.getSubType()) {
            case 11:
                mask = 1;
                msgResId = R.string.chat_notify_user_added;
                break;
            case 14:
                mask = 1;
                msgResId = R.string.chat_notify_user_kicked;
                break;
            case 12:
                msgResId = R.string.chat_notify_user_leaved;
                break;
            case 10:
                msgResId = R.string.chat_group_rename;
                break;
            case 15:
                mask = 1;
                msgResId = R.string.chat_notify_add_mod;
                break;
            case 16:
                mask = 1;
                msgResId = R.string.chat_notify_resigned_mod;
                break;
            case 13:
                mask = 1;
                msgResId = R.string.chat_notify_user_added;
                break;
        }

        final Context ctx = tvNotice.getContext();

        // Unknown subtypes leave msgResId at 0, so the notice view keeps its inflated state.
        if (msgResId != 0) {
            if (mask != 0) {
                SpannableTextBuilder.of(String.format(ctx.getString(msgResId), msg.getSenderName(), msg.getText()))
                        .styleSpanFor(Typeface.BOLD, msg.getSenderName())
                        .styleSpanFor(Typeface.BOLD, msg.getText())
                        .applyTo(tvNotice);
            } else {
                SpannableTextBuilder.of(String.format(ctx.getString(msgResId), msg.getText()))
                        .styleSpanFor(Typeface.BOLD, msg.getText())
                        .applyTo(tvNotice);
            }
            tvNotice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Status 0 shows the sending text, and status 3 shows the error text in red. In any other case
     * "seen" appears only under the newest message of type below 200, and only when
     * chatRoom.isDeletable accepts it. Every other case hides the line, and layouts without
     * chat_status are skipped.
     */
    void updateSendStatus(final ChatMessage msg, View convertView) {

        String txtStatus = null;
        int textColor = 0xff808080;
        ;
        if (msg.status == 0) {
            txtStatus = convertView.getContext().getString(R.string.chat_msg_sending);

        } else if (msg.status == 3) {
            txtStatus = convertView.getContext().getString(R.string.chat_msg_send_error);
            textColor = Color.RED;
        } else if (isLastMessageOfSender(msg) && chatRoom.isDeletable(msg)) {
            txtStatus = convertView.getContext().getString(R.string.chat_msg_seen);

        }

        final TextView chatStatus = convertView.findViewById(R.id.chat_status);

        if (txtStatus != null && chatStatus != null) {
            chatStatus.setVisibility(View.VISIBLE);
            chatStatus.setText(txtStatus);
            chatStatus.setTextColor(textColor);
        } else if (chatStatus != null) {
            chatStatus.setVisibility(View.GONE);
        }

    }

    void hideUsername(final ChatMessage msg, View convertView) {

        if (msg.isMine() && convertView.findViewById(R.id.tvUsername) != null) {

            convertView.findViewById(R.id.tvUsername).setVisibility(View.GONE);

        }
    }

    /**
     * Returns true when msg is the newest message of type below 200 in the list, whoever sent it.
     * Types 200 and up are skipped on both sides. For example, with [A type 0, B type 1, N type
     * 200] it is true for B and false for A.
     */
    boolean isLastMessageOfSender(final ChatMessage msg) {
        if (msg.getType() >= 200) return false;

        for (int i = messages.size() - 1; i >= 0; i--) {
            final ChatMessage cur = messages.get(i);
            if (cur.getType() >= 200) continue;

            return cur.getMessageId().compareTo(msg.getMessageId()) == 0;
        }
        return false;
    }

    /**
     * A room counts as private when it is a ChatConversation; text rows there never show the
     * username.
     */
    boolean isPrivateRoom() {
        return chatRoom instanceof ChatConversation;
    }

    void styleVipName(TextView text, UserProfile user) {

        // Levels below 5 get the standard bubble with dark text, using vip4 when a subscription is
        // active. Levels 5 and 6 get their own backgrounds, and anything above 6 uses vip7, all
        // with white text. For example, level 6 gives bg_comment_vip6 with white text.
        int vipLevel = user != null ? user.getDiamondsDonatedLevel() : 4;
        if (vipLevel < 5) {
            if (user.isSubscriptionActive()) {
                text.setBackgroundResource(R.drawable.bg_comment_vip4);
                text.setTextColor(0xff000330);
            } else if (user.isSelf()) {
                text.setBackgroundResource(R.drawable.bg_comment_vip_non_hv);
                text.setTextColor(0xff000330);
            } else {
                text.setBackgroundResource(R.drawable.bg_comment_vip_non_hv);
                text.setTextColor(0xff000330);
            }
        } else if (vipLevel == 5) {
            text.setBackgroundResource(R.drawable.bg_comment_vip5);
            text.setTextColor(Color.WHITE);
        } else if (vipLevel == 6) {
            text.setBackgroundResource(R.drawable.bg_comment_vip6);
            text.setTextColor(Color.WHITE);
        } else {
            text.setBackgroundResource(R.drawable.bg_comment_vip7);
            text.setTextColor(Color.WHITE);
        }
    }

    void showMessageMenu(View view) {
        // The view's tag must be a ChatMessage. The request carries both the message and the view,
        // and selectedMessage is recorded only after the listener returns.
        final ChatMessage msg = (ChatMessage) view.getTag();
        SafeJsonObject val = new SafeJsonObject();
        val.putSafe(msg, "message");
        val.putSafe(view, "view");
        clickListener.onResult(null, ViewChatScreen.ACTION_MENU, val);
        selectedMessage = msg;
    }

    ChatMessage selectedMessage;

    /**
     * Every refresh rebuilds messages from the room; with no room set, the adapter shows nothing.
     * Clearing before copying keeps positions in step with the room's current list.
     */
    @Override
    public void notifyDataSetChanged() {
        messages.clear();

        if (chatRoom != null) {
            messages.addAll(chatRoom.getMessages());
        }

        super.notifyDataSetChanged();
    }
}
