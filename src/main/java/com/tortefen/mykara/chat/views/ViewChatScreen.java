/*
 * Provides a LinearLayout that shows one chat conversation. bind() stores the BaseActivity and
 * ChatObject, fills the ListView through a ChatAdapter, wires the send, image and record buttons,
 * and registers with the default EventBus; release() stops the chat listeners and unregisters.
 * Adapter clicks come back as action codes through onActionResult. ValueHolder events on the main
 * thread trigger record and image sends, pinned-message refreshes, group notices and the kick and
 * deletion dialogs. Images pass through showCameraMenu, the picker activities and uploadFile,
 * whose result reaches sendImage's callback on the UI thread. The fields canSend and dialog are
 * shared: each blocking dialog first checks dialog, and canSend is only set back to true by
 * construction.
 */
package com.tortefen.mykara.chat.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.chat.ActivityMyRecorded;
import com.tortefen.mykara.profile.useractivities.UserProfileActivity;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.utils.KTBEditTextWithListener;

import app.chat.ChatConversation;
import app.chat.ChatMessage;
import app.chat.ChatNotifier;
import app.chat.ChatObject;
import app.chat.ConversationHistory;
import app.chat.FirebaseChatService;
import app.chat.HistoryRecord;
import app.chat.NtpClock;
import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import app.event.ValueHolder;
import app.groupmembers.GroupChatPropertiesFragment;
import app.imageload.ChatAdapter;
import app.json.SafeJsonObject;
import app.model2.ActivityStore;
import app.model2.Club;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.NetworkUtils;
import app.util.SpannableTextBuilder;
import app.util.UserNameSpans;
import app.util.ViewUtils;
import app.util2.AppHelper;
import app.util2.HttpTransfer;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ViewChatScreen extends LinearLayout {
    /**
     * This is the request code used for the picker activities started from showCameraMenu; the
     * hosting activity's result handling must use the same value.
     */
    public static int REQUEST_IMAGE = 0x3ed;
    /**
     * ACTION_PLAY through ACTION_PROFILE are the action codes ChatAdapter reports through its
     * ResultCallback, and onActionResult dispatches on them.
     */
    public static int ACTION_PLAY = 1;
    public static int ACTION_PHOTO = 2;
    public static int ACTION_MENU = 3;
    public static int ACTION_PROFILE = 4;
    /**
     * Set by release(). ChatRequestCallback and sendImage's upload callback check it so that late
     * results are dropped.
     */
    public boolean destroyed = false;

    /**
     * Despite the name, the string passed in is the avatar. bind() only uses it as a signal to
     * redraw the list.
     */
    public interface NameCallback {
        void onName(String avatar);
    }

    public interface ChatScreenListener {
        void onBack();

        void onMessageSelected(ChatMessage chatMessage);

        void onPhotoClick(ChatMessage chatMessage, int selection, ArrayList<ChatMessage> photoList);

        void setInputEnabled(boolean state);

        void onZoom();
    }

    public ChatScreenListener listener;
    ChatAdapter adapter;
    ChatObject chatObject;
    BaseActivity activity;
    View sendButton;
    KTBEditTextWithListener editText;
    View sendImageButton, sendRecordButton, sendNextButton;
    View pinFrame;
    /**
     * In mini mode the small navigation bar with back and zoom is shown, and onActionResult
     * ignores every adapter action.
     */
    boolean isMiniMode;
    ListView listView;
    /**
     * Cleared when the user is blocked, kicked, not a member, or the group is deleted. While it is
     * false, showMessageMenu does nothing.
     */
    boolean canSend = true;
    /**
     * Holds the blocking dialog currently on screen. The blocked, kicked, deleted and not-member
     * paths all return early while it is non-null, so only one of them shows at a time.
     */
    AlertDialog dialog = null;

    public ViewChatScreen(Context context) {
        super(context);
        initView(context);
    }

    public ViewChatScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ViewChatScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The request only runs when the network is available. Errors are ignored, so an offline or
     * failed check leaves chatting enabled.
     */
    private void checkBlocked() {
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
            ServerApi2.blockUser(getContext(), chatObject.getConversation().peerId, new ServerApi2.ResultCallback() {
                @Override
                public void onSuccess(int requestCode, Object data) {
                    // The server result is unboxed as a Boolean, and only true shows the blocked
                    // dialog.
                    if ((boolean) data)
                        showBlockedDialog();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * This hides the send buttons and disables sending. Pressing OK clears the dialog field, but
     * sending stays disabled.
     */
    private void showBlockedDialog() {
        if (dialog != null)
            return;
        canSend = false;
        findViewById(R.id.sendButtonsFrame).setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.you_are_blocked_cannot_chat);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ViewChatScreen.this.dialog = null;
                listener.setInputEnabled(true);
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the bottom DialogPlus with camera, gallery and cancel rows. The camera and gallery
     * listeners receive the menu so they can dismiss it themselves.
     */
    private void showCameraMenu(int requestCode) {
        ViewHolder holder = new ViewHolder(R.layout.menu_take_photo_gift);
        DialogPlus menu = DialogPlus.newDialog(activity).setContentHolder(holder).setGravity(Gravity.BOTTOM).setExpanded(false).setCancelable(true).create();
        // Either a back or a front camera is enough. Without one, the camera row only shows a
        // toast.
        boolean hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

        View takePhotoView = menu.findViewById(R.id.lnFromCamera);
        takePhotoView.setOnClickListener(new CameraClickListener(this, hasCamera, requestCode, menu));

        View choosePhotoView = menu.findViewById(R.id.lnFromLib);
        choosePhotoView.setOnClickListener(new GalleryClickListener(this, requestCode, menu));

        View layoutCancel = menu.findViewById(R.id.lnCancel);
        layoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
            }
        });
        menu.show();
    }

    /**
     * Only works for group chats, where chatObject is a ChatNotifier. When the exit call reports
     * back, whatever its status, the progress dialog is dismissed, the dialog field is cleared and
     * the listener's onBack closes the chat.
     */
    void exitGroup() {
        if (!isGroupChat())
            return;

        activity.releaseProgressDialog();

        ChatNotifier chatGroup = (ChatNotifier) chatObject;
        GroupChatPropertiesFragment.exitGroup(chatGroup, activity, new StatusCallback() {
            @Override
            public void onStatus(int status, String message) {
                activity.dismissProgressDialog();
                dialog = null;
                listener.onBack();
            }
        });
    }

    /**
     * Dispatches a ChatAdapter click by action code. The data type depends on the code: a Record
     * for play, a SafeJsonObject with "message" and "index" for photo, with "message" and "view"
     * for menu, and a UserProfile for profile.
     */
    void onActionResult(int requestCode, Object data) {
        if (isMiniMode) return;
        if (requestCode == ACTION_PLAY) {
            Record performance = (Record) data;
            PlayerActivity.startWithRecord(activity, performance, null);
        } else if (requestCode == ACTION_PHOTO) {
            SafeJsonObject params = (SafeJsonObject) data;
            ChatMessage chatMessage = (ChatMessage) params.readValue("message");
            int selection = params.readInt("index");
            // The photo viewer receives every photo message from getPhotolist together with the
            // clicked index, so it can page through them.
            ArrayList<ChatMessage> photoList = getPhotolist();
            listener.onPhotoClick(chatMessage, selection, photoList);
        } else if (requestCode == ACTION_MENU) {
            SafeJsonObject params = (SafeJsonObject) data;
            ChatMessage chatMessage = (ChatMessage) params.readValue("message");
            View view = (View) params.readValue("view");
            showMessageMenu(chatMessage, view);
        } else if (requestCode == ACTION_PROFILE) {
            UserProfile profile = (UserProfile) data;
            // A null profile or the user's own profile does not open a profile screen.
            if (profile != null && !profile.isSelf())
                UserProfileActivity.launch(activity, profile);
        }
    }

    /**
     * Only inflates the layout and wires the pinned frame. Everything that needs the chat waits
     * for bind().
     */
    void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.chat_peer_view, this);

        pinFrame = findViewById(R.id.chat_pin_frame);
        pinFrame.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPinnedMenu(v);
                return true;
            }
        });

        handler = new Handler();
        // A one-time update 3 seconds after construction. The null check covers a view that has
        // not been bound by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (chatObject != null)
                    chatObject.updateLastSeen();
            }
        }, 3000);
    }

    /**
     * Must be called once before the view is used, because almost every other method reads
     * chatObject, activity or adapter set here. Listeners are added on each call, so a second bind
     * would register them twice.
     */
    public void bind(BaseActivity activity, ChatObject chatObject, boolean isMiniMode) {
        this.chatObject = chatObject;
        this.activity = activity;
        this.isMiniMode = isMiniMode;
        if (isMiniMode) {
            findViewById(R.id.miniNavigation).setVisibility(View.VISIBLE);
            TextView chatTitle = ((TextView) findViewById(R.id.miniNavigation).findViewById(R.id.chatTitle));
            chatTitle.setText(chatObject.conversation.title);
            findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBack();
                }
            });
            findViewById(R.id.buttonZoomChat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onZoom();
                }
            });

        }
        // Any change reported by the chat object redraws the whole list, not only the changed
        // message.
        chatObject.addListener(new ChatObject.Listener() {
            @Override
            public void onChanged(ChatObject chatObject, ChatMessage message) {
                adapter.notifyDataSetChanged();
            }
        });
        FirebaseChatService.getInstance().loadAvatar(chatObject.getConversation(), new NameCallback() {
            @Override
            public void onName(String avatar) {
                adapter.notifyDataSetChanged();
            }
        });
        // The blocked check only runs for ChatConversation instances.
        if (chatObject instanceof ChatConversation)
            checkBlocked();
        listView = findViewById(R.id.chat_listview);
        adapter = new ChatAdapter();
        adapter.setChatRoom(chatObject);
        adapter.setClickListener(new ResultCallback() {
            @Override
            public void onResult(Object sender, int action, Object data) {
                onActionResult(action, data);
            }
        });
        listView.setAdapter(adapter);

        sendButton = findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        editText = (KTBEditTextWithListener) findViewById(R.id.tvChatEdit);
        // The first character typed or deleted swaps the image and record buttons for the "next"
        // button. Clicking it shows them again until the text changes.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sendNextButton.getVisibility() != VISIBLE) {
                    sendNextButton.setVisibility(VISIBLE);
                    sendImageButton.setVisibility(GONE);
                    sendRecordButton.setVisibility(GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The service's maximum character count caps how much can be typed. Longer pasted text is
        // cut by the LengthFilter.
        int maxMessageLength = FirebaseChatService.getInstance().getMaxCharacter();
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxMessageLength)});
        sendImageButton = findViewById(R.id.buttonSendImage);
        sendImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendImageClick();
            }
        });

        sendRecordButton = findViewById(R.id.buttonSendRecord);
        sendRecordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendRecordClick();
            }
        });
        sendNextButton = findViewById(R.id.buttonSendNext);
        sendNextButton.setVisibility(GONE);
        sendNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNextButton.setVisibility(GONE);
                sendImageButton.setVisibility(VISIBLE);
                sendRecordButton.setVisibility(VISIBLE);
            }
        });

        // A pinned message is only drawn at bind time for groups. Later changes arrive through
        // EventBus event 107 or the menus.
        if (isGroupChat()) {
            ChatNotifier chatGroup = (ChatNotifier) chatObject;
            ChatMessage chatMessage = chatGroup.getPinnedMessage();
            bindPinned(pinFrame, chatMessage);
        }

        // Any exception from registering is swallowed, so binding still finishes if the view is
        // already registered.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    boolean isGroupChat() {
        return chatObject.conversation.isGroup();
    }

    public ChatObject getChatUser() {
        return chatObject;
    }

    Club getMSChatGroup() {
        return ((ChatNotifier) chatObject).getGroup();
    }

    public HistoryRecord getPeer() {
        return chatObject.conversation;
    }

    /**
     * This is the list handed to the photo viewer along with the clicked index in onActionResult.
     */
    ArrayList<ChatMessage> getPhotolist() {
        return chatObject.getMessageList().getLinkMessages(1);
    }

    /**
     * Marks the view destroyed before stopping the chat listeners, so callbacks arriving during
     * teardown are dropped. Clearing handler stops the pending hide-notification runnable from
     * touching views. Exceptions are ignored.
     */
    public void release() {
        try {
            destroyed = true;
            chatObject.stopHistoryListener();
            chatObject.stopListening();
            handler = null;
            EventBus.getDefault().unregister(this);
        } catch (Throwable ex) {
        }
    }

    /**
     * isInit limits the membership check to the first load. Later refreshes only redraw the list.
     */
    public void onDataSetChanged(boolean isInit) {
        adapter.notifyDataSetChanged();
        if (isGroupChat() && isInit) {
            ChatNotifier chatGroup = (ChatNotifier) chatObject;
            UserProfile self = AppConfig.getCurrentProfile().user;
            // If the current user is not found among the group's members, and sending is still
            // allowed, the not-member dialog is shown. Its Close button leaves through the
            // listener's onBack.
            Object member = chatGroup.getGroup().findMember(self.getId(), true);
            // The dialog is skipped when another dialog is already showing. The send frame is
            // still hidden and canSend cleared either way.
            if (member == null && canSend) {
                if (dialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                    builder.setMessage(R.string.gc_youare_not_member);
                    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                ViewChatScreen.this.dialog = null;
                                listener.onBack();
                            } catch (Throwable e) {
                            }
                        }
                    });
                    builder.setCancelable(false);
                    dialog = builder.show();
                }
                findViewById(R.id.sendButtonsFrame).setVisibility(View.GONE);
                canSend = false;
                listener.setInputEnabled(true);
            }
        }
    }

    void onSendImageClick() {
        showCameraMenu(REQUEST_IMAGE);
    }

    void onSendRecordClick() {
        Intent intent = new Intent(activity, ActivityMyRecorded.class);
        activity.startActivity(intent);
    }

    public void sendImage(String imagePath) {
        // Creates a type 1 message stamped with NTP-corrected server time and the current user's
        // id. It is added locally before uploading, so it appears in the list immediately.
        final ChatMessage message = ConversationHistory.createMessage(NtpClock.currentServerTime(), "", 1, (int) AppConfig.getCurrentProfile().user.getId());

        // A two-element array, so the upload callback can reuse the width and height read here. A
        // file whose size cannot be read keeps 0 and 0.
        int[] size = {0, 0};
        AppHelper.readImageSize(imagePath, size);
        // At first the message points at the local file path. On a successful upload it is
        // switched to the returned URL.
        message.setImageMessage(imagePath, size[0], size[1]);
        message.read = false;
        chatObject.getMessageList().addMessage(message, false);
        message.status = 0;
        message.retries = 0;
        message.setConversationType(chatObject.conversation.kind);
        message.conversationKey = chatObject.getConversationId();
        adapter.notifyDataSetChanged();

        // The callback runs on the UI thread through ChatRequestCallback. Status 1 carries the
        // uploaded URL in message2; status 0 carries an error text.
        uploadFile(imagePath, new StatusCallback() {
            @Override
            public void onStatus(int status, String message2) {
                // After release() the message is left as it is and nothing is sent.
                if (destroyed)
                    return;
                if (status == 1) {
                    // The dimensions read from the local file are kept. Only the path is replaced
                    // with the server URL before sendToServer.
                    message.setImageMessage(message2, size[0], size[1]);
                    message.retries = 2;
                    chatObject.sendToServer(message, new ResultCallback() {
                        @Override
                        public void onResult(Object sender, int flag, Object data) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // On failure the message is not sent. It stays in the list with retries 9 and
                    // status 3.
                    message.retries = 9;
                    message.status = 3;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads the edit field by id, and the field is cleared only after a non-empty text has been
     * handed to chatObject.sendText.
     */
    void sendMessage() {
        EditText editText = findViewById(R.id.tvChatEdit);
        String text = editText.getText().toString();
        if (!AppHelper.isEmptyOrNull(text)) {
            chatObject.sendText(text);
            editText.setText("");
        }
    }

    /**
     * Created in initView and set to null by release(). hideNotifyRunnable treats null as
     * "released" and leaves the views alone.
     */
    Handler handler;

    /**
     * Hides the notice banner. It is posted 5 seconds after each notification, and each new
     * notification restarts the timer.
     */
    Runnable hideNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (handler != null)
                    ((TextView) findViewById(R.id.tvNotify)).setVisibility(INVISIBLE);
            } catch (Throwable ex) {
            }
        }
    };

    /**
     * A null message hides the frame. Otherwise the frame shows the sender's avatar, name and
     * text.
     */
    void bindPinned(View pinFrame, ChatMessage chatMessage) {
        if (chatMessage != null) {
            pinFrame.setVisibility(View.VISIBLE);
            pinFrame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pinned message is read again at click time rather than captured, so a
                    // click after a pin change selects the current pin.
                    ChatMessage chatMessage = ((ChatNotifier) chatObject).getPinnedMessage();
                    selectMessage(chatMessage);
                }
            });
            ImageView imageView = pinFrame.findViewById(R.id.avatar);
            TextView tvUsername = pinFrame.findViewById(R.id.tvUsername);
            TextView tvMessage = ((TextView) pinFrame.findViewById(R.id.chat_msg));
            UserProfile profile = null;
            if (chatMessage.isMine())
                profile = AppConfig.getCurrentProfile().user;
            else
                profile = ActivityStore.findById(chatMessage.getSenderUserId());
            // The username row is only touched while it is visible. If the sender cannot be found
            // it is hidden, and later binds leave it hidden.
            if (tvUsername.getVisibility() == View.VISIBLE) {
                if (profile != null)
                    UserNameSpans.setUserText(profile, tvUsername);
                else
                    tvUsername.setVisibility(View.GONE);
            }
            if (profile != null) {
                String url = profile.getAvatar();
                int avatarVersion = UserProfile.getAvatarVersion(profile);
                // Using the avatar version as the Glide signature changes the cache key, so a new
                // avatar version is loaded again instead of being served from cache.
                com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(url).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform().signature(new com.bumptech.glide.signature.ObjectKey(avatarVersion)).placeholder(R.drawable.avatar_default_red)).into(imageView);
            }
            tvMessage.setText(chatMessage.getText());
        } else {
            pinFrame.setVisibility(View.GONE);
        }
    }

    public void sendRecord(Record performance) {
        // Type 4 message for a recorded performance. Unlike images, nothing needs uploading, so it
        // is sent at once after being added locally.
        final ChatMessage message = ConversationHistory.createMessage(NtpClock.currentServerTime(), "",
                4, (int) AppConfig.getCurrentProfile().user.getId());
        message.setRecordMessage(performance);
        message.read = false;
        chatObject.getMessageList().addMessage(message, false);
        message.status = 0;
        message.conversationKey = chatObject.getConversationId();
        message.setConversationType(chatObject.conversation.kind);
        chatObject.sendToServer(message, new ResultCallback() {
            @Override
            public void onResult(Object sender, int flag, Object data) {
                adapter.notifyDataSetChanged();
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * The event numbers are the app's event codes. Each branch casts event.value to the type that
     * event carries, such as a Record for 82, a Club for 107, a ChatMessage for 100 and an image
     * path String for 114.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ValueHolder event) {
        if (event.number == 82) {
            sendRecord((Record) event.value);
        } else if (event.number == 107) {
            Club chatGroup = (Club) event.value;
            // Compared by reference: the pinned message is only redrawn when the event's Club is
            // the same instance as this chat's group.
            if (chatGroup == getMSChatGroup()) {
                ChatMessage chatMessage = ((ChatNotifier) chatObject).getPinnedMessage();
                bindPinned(pinFrame, chatMessage);
            }
        } else if (event.number == 46
                || event.number == 44
                || event.number == 96) {
            adapter.notifyDataSetChanged();
        } else if (event.number == 109) {
            onUserKicked();
        } else if (event.number == 110) {
            onGroupDeleted();
        } else if (event.number == 100) {
            ChatMessage message = (ChatMessage) event.value;
            // Shows the notice when there is no usable last message time, or the event is at most
            // 3 time units older than it. For example, with a last message time of 1000, a message
            // at 998 gives 1001 and is shown, while one at 996 gives 999 and is skipped.
            if (getPeer().lastMessage == null || getPeer().lastMessage.getTime() <= 0
                    || message.getTime() + 3 >= getPeer().lastMessage.getTime()) {
                showNotification(message);
            }
        } else if (event.number == 114) {
            String imagePath = (String) event.value;
            sendImage(imagePath);
        } else if (event.number == 116) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Offers actions on a long-pressed message. Nothing is offered once sending is disabled or
     * when the message type is above 99.
     */
    void showMessageMenu(final ChatMessage chatMessage, final View view) {
        if (!canSend)
            return;
        if (chatMessage.getType() > 99)
            return;
        ChatPopupMenu popup = new ChatPopupMenu(view.getContext());
        final String copyLabel = view.getContext().getString(R.string.chat_menu_copy);
        final String deleteLabel = view.getContext().getString(R.string.chat_menu_delete);
        final String pinLabel = view.getContext().getString(R.string.chat_menu_pin);
        // The menu order is pin, then copy, then delete. Pin is offered only to group moderators
        // or admins, copy only for types 0 and 1, and delete for every message that reaches here.
        final ArrayList<String> items = new ArrayList<>();
        if (chatObject.conversation.isGroup()) {
            if (((ChatNotifier) chatObject).getGroup().isModOrAdmin(AppConfig.getCurrentProfile().user.getId())) {
                items.add(pinLabel);
            }
        }
        if (chatMessage.getType() == 0 || chatMessage.getType() == 1)
            items.add(copyLabel);
        items.add(deleteLabel);
        popup.setup(view, items, new ChatPopupMenu.OnItemClickListener() {
            @Override
            public void onItemClick(View l, int selection, int index) {
                String item = items.get(index);
                if (item.equalsIgnoreCase(copyLabel)) {
                    ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip;
                    // For type 1 the first file URL is copied instead of the text.
                    if (chatMessage.getType() == 1)
                        clip = ClipData.newPlainText("message", chatMessage.getFileUrl(0));
                    else
                        clip = ClipData.newPlainText("message", chatMessage.getDisplayText());
                    clipboard.setPrimaryClip(clip);
                } else if (item.equalsIgnoreCase(deleteLabel)) {
                    chatObject.hideMessage(chatMessage);
                    adapter.notifyDataSetChanged();
                } else if (item.equalsIgnoreCase(pinLabel)) {
                    // Passes whether the message is already pinned, then redraws the pinned frame
                    // from whatever the group now reports.
                    chatObject.saveMessage(chatMessage, ((ChatNotifier) chatObject).isPinned(chatMessage));
                    ChatMessage chatMessage = ((ChatNotifier) chatObject).getPinnedMessage();
                    bindPinned(pinFrame, chatMessage);
                }
            }
        });
        // Offsets of 25 dp and 10 dp from the anchor view, converted to pixels.
        popup.show(ViewUtils.dpToPx(25), ViewUtils.dpToPx(10));
    }

    /**
     * Menu for a long press on the pinned frame. It assumes chatObject is a ChatNotifier, and it
     * may end up with no items when the user is neither a moderator nor an admin and the message
     * is not type 0 or 1.
     */
    void showPinnedMenu(final View view) {
        ChatPopupMenu popup = new ChatPopupMenu(view.getContext());
        final String copyLabel = view.getContext().getString(R.string.chat_menu_copy);
        final String unpinLabel = view.getContext().getString(R.string.chat_menu_unpin);
        final ArrayList<String> items = new ArrayList<>();
        final ChatMessage chatMessage = ((ChatNotifier) chatObject).getPinnedMessage();
        if (chatMessage == null)
            return;
        if (chatObject.conversation.isGroup()) {
            if (((ChatNotifier) chatObject).getGroup().isModOrAdmin(AppConfig.getCurrentProfile().user.getId())) {
                items.add(unpinLabel);
            }
        }
        if (chatMessage.getType() == 0 || chatMessage.getType() == 1)
            items.add(copyLabel);
        popup.setup(view, items, new ChatPopupMenu.OnItemClickListener() {
            @Override
            public void onItemClick(View l, int selection, int index) {
                String item = items.get(index);
                if (item.equalsIgnoreCase(copyLabel)) {
                    ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip;
                    if (chatMessage.getType() == 1)
                        clip = ClipData.newPlainText("message", chatMessage.getFileUrl(0));
                    else
                        clip = ClipData.newPlainText("message", chatMessage.getDisplayText());
                    clipboard.setPrimaryClip(clip);
                } else if (item.equalsIgnoreCase(unpinLabel)) {
                    // The second argument is true here, the same value the message menu passes for
                    // a message that is already pinned.
                    chatObject.saveMessage(chatMessage, true);
                    ChatMessage chatMessage = ((ChatNotifier) chatObject).getPinnedMessage();
                    bindPinned(pinFrame, chatMessage);
                }
            }
        });
        // Places the popup about 50 dp left of the view's horizontal centre and 16 dp down.
        popup.show(getWidth()/2-ViewUtils.dpToPx(50), ViewUtils.dpToPx(16));

    }

    /**
     * Closes the chat for a deleted group. It removes the current user from the local member list
     * and saves it before asking. Close leaves through onBack; the remove button runs exitGroup,
     * which also ends in onBack.
     */
    void onGroupDeleted() {
        if (dialog != null)
            return;
        canSend = false;
        findViewById(R.id.sendButtonsFrame).setVisibility(View.GONE);
        getMSChatGroup().removeMember(AppConfig.getCurrentProfile().user);
        getMSChatGroup().saveMembers();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.warning_error);
        builder.setMessage(R.string.chat_group_deleted);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ViewChatScreen.this.dialog = null;
                listener.onBack();
            }
        });
        builder.setPositiveButton(R.string.gc_remove_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitGroup();
            }
        });
        // Not cancelable, so the user must choose one of the two buttons.
        builder.setCancelable(false);
        dialog = builder.show();
    }

    /**
     * Same flow as onGroupDeleted, with the kicked title and message.
     */
    void onUserKicked() {
        if (dialog != null)
            return;
        canSend = false;
        findViewById(R.id.sendButtonsFrame).setVisibility(View.GONE);
        getMSChatGroup().removeMember(AppConfig.getCurrentProfile().user);
        getMSChatGroup().saveMembers();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.chat_user_kicked);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ViewChatScreen.this.dialog = null;
                listener.onBack();
            }
        });
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.gc_remove_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitGroup();
            }
        });
        dialog = builder.show();
    }

    /**
     * Maps a message subtype to a banner string. Subtypes 11 and 13 share the "added" text.
     * Subtypes outside 10 to 16 leave stringRes at 0 and nothing is shown.
     */
    void showNotification(ChatMessage message) {
        int stringRes = 0;
        boolean withUser = false;
        switch (message.getSubType()) {
            case 11:
            case 13:
                stringRes = R.string.chat_notify_user_added;
                withUser = true;
                break;
            case 12:
                stringRes = R.string.chat_notify_user_leaved;
                break;
            case 14:
                stringRes = R.string.chat_notify_user_kicked;
                withUser = true;
                break;
            case 15:
                stringRes = R.string.chat_notify_add_mod;
                withUser = true;
                break;
            case 16:
                stringRes = R.string.chat_notify_resigned_mod;
                withUser = true;
                break;
            case 10:
                stringRes = R.string.chat_group_rename;
                break;
        }
        if (stringRes != 0) {
            TextView tvNotify = findViewById(R.id.tvNotify);
            if (withUser) {
                // Strings that name a user get the sender name and then the text as format
                // arguments. The others get only the text. The arguments are then bolded where
                // they appear.
                String rawText = String.format(activity.getString(stringRes), message.getSenderName(), message.getText());
                SpannableTextBuilder.of(rawText)
                        .styleSpanFor(Typeface.BOLD, message.getSenderName())
                        .styleSpanFor(Typeface.BOLD, message.getText())
                        .applyTo(tvNotify);
            } else {
                String rawText = String.format(activity.getString(stringRes), message.getText());
                SpannableTextBuilder.of(rawText)
                        .styleSpanFor(Typeface.BOLD, message.getText())
                        .applyTo(tvNotify);
            }
            tvNotify.setVisibility(VISIBLE);
            // Removing the pending hide first means that two notices 3 seconds apart keep the
            // banner visible until 5 seconds after the second one.
            handler.removeCallbacks(hideNotifyRunnable);
            handler.postDelayed(hideNotifyRunnable, 5000);
        }
    }

    public void selectMessage(ChatMessage chatMessage) {
        listener.onMessageSelected(chatMessage);
    }

    /**
     * Starts an HttpTransfer upload of the file. Its result comes back through ChatRequestCallback
     * as a StatusCallback call on the UI thread.
     */
    void uploadFile(String filePath, StatusCallback callback) {
        String ApiChatUploadUrl = AppConfig.getChatUploadUrl();
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        // The upload name joins the conversation id, the current Unix time and the file's
        // extension. For example, id "abc", time 12345 and path "/x/p.jpg" give "abc12345.jpg".
        String name = chatObject.getConversationId() + AppHelper.currentUnixTime() + "." + AppHelper.getSubstringAfterLastDot(filePath);
        params.add(new BasicNameValuePair("name", name));

        // The transfer reports to a ChatRequestCallback tied to this view, so results arriving
        // after release() are dropped.
        HttpTransfer httpTransfer = new HttpTransfer(activity, ApiChatUploadUrl, null, new ChatRequestCallback(this, callback));
        httpTransfer.setHeader("name", name);
        httpTransfer.startUpload(filePath);

    }

}
