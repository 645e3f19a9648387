/*
 * Opens and runs a chat screen for a HistoryRecord. The static tryOpenConversation checks the
 * level gate, the network and the chat service. A group chat then needs the club to exist in the
 * current profile and the user not to be kicked, while a private chat needs the peer's profile
 * cached. initAndOpen signs in to Firebase when needed, and startConversation parks the record in
 * pendingConversation before starting this activity. onCreate reads that record, builds the
 * conversation model, binds ViewChatScreen and routes its events to the overlay and the toolbar
 * button. Leaving through closeConversation or closeActivity runs releaseConversation.
 */
package com.tortefen.mykara.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.avatar2.AvatarBinder;
import app.callbacks.StatusCallback;
import app.chat.ChatConversation;
import app.chat.ChatMessage;
import app.chat.ChatNotifier;
import app.chat.ChatObject;
import app.chat.FirebaseChatService;
import app.chat.HistoryRecord;
import app.event.ValueHolder;
import app.groupmembers.GroupChatPropertiesFragment;
import app.groupmembers.PrivateChatPropertiesFragment;
import app.model2.Achievement;
import app.model2.ActivityStore;
import app.model2.ApiPaths;
import app.model2.BaseModel;
import app.model2.Club;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import v9.AppConfig;
import app.system.AppUtils;
import app.util.ToastHelper;
import app.util.UserNameSpans;
import app.util2.AppHelper;
import app.util2.FileUtils;

import fame.NotAchievedViewHolder;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.chat.views.ViewChatScreen;
import com.tortefen.mykara.profile.useractivities.UserProfileActivity;

import java.util.ArrayList;

import com.bumptech.glide.request.RequestOptions;

import org.greenrobot.eventbus.EventBus;

public class ActivityChatConversation extends BaseActivity
{
    /**
     * Carries the record from startConversation to onCreate instead of an Intent extra; onCreate
     * finishes immediately when it is null.
     */
    static HistoryRecord pendingConversation;
    /**
     * A ChatConversation when the record isOwn(), otherwise a ChatNotifier. releaseConversation
     * sets it to null, and the asynchronous callbacks test for null to tell that the screen has
     * closed.
     */
    ChatObject conversation;
    ViewChatScreen chatScreen;
    /**
     * Group members gathered page by page in loadMembers; its size is the offset of the next page.
     */
    ArrayList<UserProfile> members = new ArrayList<>();
    /**
     * Full-screen layer over the chat that holds either the pinned-message view or the photo
     * viewer; a back press hides it while it is visible.
     */
    ViewGroup overlayContainer;
    View pinnedMessageView;

    /**
     * Non-cancelable warning dialog. The remove button deletes the record only when the host is
     * ActivityRecents; from any other host it just closes the dialog.
     */
    public static void showRemoveConfirm(final HistoryRecord record, final Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.warning);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.gc_remove_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity instanceof ActivityRecents) {
                    ((ActivityRecents) activity).deleteConversation(record);
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Open chat conversation screen.
     * @return True if open was successful
     */
    public static boolean openConversation(HistoryRecord record, Activity activity) {
        return tryOpenConversation(record, activity, false);
    }

    /**
     * Returns true once the asynchronous checks have started, not once the screen is open: the
     * group kick check and the peer-info fetch finish later and can still end in a dialog or a
     * toast. It returns false for the level gate (skipped when forceInDebug is true), for no
     * network, for a null chat service, or for a group missing from the current profile.
     */
    public static boolean tryOpenConversation(final HistoryRecord record, final Activity activity, final boolean forceInDebug) {

        if (!forceInDebug && !AppConfig.checkLevelOrShowDialog(activity)) {
            return false;
        }

        if (!isNetworkAvailable(activity)) {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
            return false;
        }

        FirebaseChatService chatService = FirebaseChatService.getInstance();
        if (chatService == null) {
            return false;
        }

        // prepare the conversation
        if (record.isGroup()) {
            // For groups the record's peerId is used as the club id. A club missing from the
            // current profile is treated as deleted.
            Club club = AppConfig.getCurrentProfile().findGroupById(record.peerId);
            if (club == null) {
                if (activity instanceof ActivityRecents) {
                    showRemoveConfirm(record, activity, activity.getString(R.string.gc_deleted_ask));
                } else {
                    showAlertDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.gc_deleted), R.string.back, 0);
                }
                return false;
            }

            // Pairs with dismissProgressDialog in the callback, which runs whatever the kick check
            // returns.
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).releaseProgressDialog();
            }

            ChatNotifier.checkKicked(record.getPeerKey(), new StatusCallback() {
                @Override
                public void onStatus(int result, String message) {

                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).dismissProgressDialog();
                    }

                    // Any result other than 1, failures included, goes on to open the chat.
                    if (result == 1) {
                        // User is not a part of the group
                        if (activity instanceof ActivityRecents) {
                            showRemoveConfirm(record, activity, activity.getString(R.string.gc_youare_not_member_ask));
                        } else {
                            showAlertDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.gc_youare_not_member), R.string.cancel, 0);
                        }
                    } else {
                        initAndOpen(record, activity, forceInDebug);
                    }
                }
            });
        }
        else {
            // Check if user is in cache
            UserProfile profile = ActivityStore.findById(record.peerId);
            if (profile == null) {
                profile = new UserProfile();
                profile.setId(record.peerId);

                // Request the server for user's info.
                ServerApi2.refreshUserInfo(activity, profile, new ServerApi2.ItemListCallback3() {
                    @Override
                    public void onItemList(BaseModel result, String errorMsg) {

                        // Success is judged by whether ActivityStore now holds the peer, not by
                        // errorMsg, so the chat opens only if the refresh stored the profile.
                        if (ActivityStore.findById(record.peerId) != null) {
                            initAndOpen(record, activity, forceInDebug);
                        }
                        else {
                            ToastHelper.showSuccessToast(activity, activity.getString(R.string.internet_cannot_connect));
                        }
                    }
                });

            } else {
                initAndOpen(record, activity, forceInDebug);
            }
        }

        return true;
    }

    /**
     * When chat is not signed in, it starts a sign-in only if none is already running. While a
     * sign-in is running it shows the not-ready toast and queues nothing, so the user has to tap
     * again. A failed sign-in asks MainActivity to schedule a reconnect.
     */
    static void initAndOpen(final HistoryRecord record, final Activity activity, final boolean isDebug) {

        if (!FirebaseChatService.isSignedIn()) {

            // System not ready yet
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).releaseProgressDialog();
            }

            if (!FirebaseChatService.getInstance().isSigningIn()) {
                FirebaseChatService.OnSignInListener callback = new FirebaseChatService.OnSignInListener() {
                    @Override
                    public void onSignInResult(boolean result) {
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity)activity).dismissProgressDialog();
                        }

                        if (result) {
                            startConversation(record, activity, isDebug);
                        } else {
                            ToastHelper.showSuccessToast(activity, activity.getString(R.string.chat_not_init));
                            MainActivity.getInstance().scheduleFbReconnect();
                        }
                    }
                };
                
                FirebaseChatService.signIn(activity, callback);
            } else {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).dismissProgressDialog();
                }
                ToastHelper.showSuccessToast(activity, activity.getString(R.string.chat_not_init));
            }
        }
        else {
            startConversation(record, activity, isDebug);
        }
    }

    /**
     * Sign-in is checked again here because this step can also be reached from the sign-in
     * callback.
     */
    static void startConversation(HistoryRecord record, Activity activity, boolean isDebug) {
        if (!FirebaseChatService.isSignedIn()) {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.chat_not_init));
            return;
        }

        // Only the latest record set before launch is seen by onCreate, since the hand-off is a
        // single static field.
        pendingConversation = record;
        Intent intent = new Intent(activity, ActivityChatConversation.class);
        activity.startActivity(intent);
    }

    /**
     * True turns the toolbar button into delete and false into the more menu. loadMembers later
     * sets the same button again from the fetched membership.
     */
    public void setDoneButton(boolean isConversationRemoved) {
        ImageView imgDone = findViewById(R.id.imgDone);
        imgDone.setVisibility(View.VISIBLE);

        if (isConversationRemoved) {
            imgDone.setImageResource(R.drawable.chat_recent_delete);
            imgDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteConversation();
                }
            });
        }
        else {
            imgDone.setImageResource(R.drawable.more_white);
            imgDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreMenu();
                }
            });
        }
    }

    /**
     * Replaces whatever overlay is showing. A tap on the pinned view or on the surrounding
     * container closes it through hideOverlay.
     */
    void showPinnedMessage(ChatMessage msg) {
        overlayContainer.removeAllViews();
        pinnedMessageView = LayoutInflater.from(ActivityChatConversation.this).inflate(R.layout.chat_pin_message_full, null);
        pinnedMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlay();
            }
        });
        overlayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlay();
            }
        });
        overlayContainer.addView(pinnedMessageView);
        overlayContainer.setVisibility(View.VISIBLE);
        bindPinnedMessage(pinnedMessageView, msg);
    }

    /**
     * Flattens every attachment URL of the sibling messages in order, then opens the viewer at the
     * tapped URL. Example: siblings with 2 and 3 attachments give five URLs, and tapping the first
     * attachment of the second message selects index 2.
     */
    void showMediaViewer(ChatMessage message, int position, ArrayList<ChatMessage> sibling) {
        String imageUrl = message.getFileUrl(position);
        ArrayList<String> imageUrls = new ArrayList<>();
        for (int i = 0; i < sibling.size(); i++) {
            ChatMessage msg = sibling.get(i);
            for (int j = 0; j < msg.getAttachmentCount(); j++) {
                imageUrls.add(msg.getFileUrl(j));
            }
        }

        // indexOf gives the first match, so a URL that appears earlier in the list selects that
        // earlier slot, and a URL absent from the siblings gives -1.
        int selectedIndex = imageUrls.indexOf(imageUrl);
        com.tortefen.mykara.chat.views.PhotoViewer viewer = new com.tortefen.mykara.chat.views.PhotoViewer(selectedIndex, imageUrls,this);
        // Dismissing goes through onBackPressed, which hides the overlay while it is visible.
        viewer.dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };

        overlayContainer.removeAllViews();
        overlayContainer.addView(viewer.getView());
        overlayContainer.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_view_bottom_top);
        anim.setDuration(300);
        viewer.getView().startAnimation(anim);
    }

    /**
     * Releases before finishing, so the history listener is stopped and recents are saved while
     * the fields are still set.
     */
    void closeConversation() {
        releaseConversation();
        finish();
    }

    void hideOverlay() {
        overlayContainer.removeAllViews();
        overlayContainer.setVisibility(View.GONE);
        // A null pinnedMessageView means no pinned message is on screen.
        pinnedMessageView = null;
    }

    /**
     * Loads all users for the group's peer key and then redraws the chat list. getGroupInfo never
     * returns null and gives a placeholder the peer id, so the id-0 return is reached only when
     * that id is 0.
     */
    void markConversationRead() {
        final Club club = getGroupInfo();
        if (club.getId() == 0) {
            return;
        }

        FirebaseChatService.getInstance().loadAllGroupUsers(conversation.conversation.getPeerKey(), club, new StatusCallback() {
            @Override
            public void onStatus(int result, String message) {
                // A null conversation means the screen was released during the load, so the view
                // is left alone.
                if (conversation != null) {
                    chatScreen.onDataSetChanged(false);
                }
            }
        });
    }

    /**
     * Asks the server for the group and updates the title only when the status is active. It then
     * restarts the member paging from empty and reloads the group users.
     */
    void refreshGroupInfo() {

        final Club club = getGroupInfo();
        if (club.getId() == 0) {
            return;
        }

        ServerApi2.sendChatGroupRequest(this, club, new ServerApi2.ResultCallback() {
            @Override
            public void onSuccess(int status, Object result) {
                if (status == ApiPaths.stateActive) {
                    setToolbarTitle(((Club) result).getName());
                }
            }

            @Override
            public void onError(int res, String message) {

            }
        });

        // Clearing first makes loadMembers start its paging at offset 0.
        members.clear();
        loadMembers();

        markConversationRead();
    }

    /**
     * Never returns null. A club missing from the current profile is replaced by a placeholder
     * named as deleted and carrying the peer id. That placeholder is a new object on each call, so
     * values set on it are not seen by the next call.
     */
    Club getGroupInfo() {
        Club club = AppConfig.getCurrentProfile().findGroupById(conversation.getConversation().peerId);
        if (club == null) {
            club = new Club();
            club.setName(getString(R.string.gc_deleted));
            club.setId(conversation.getConversation().peerId);
        }

        return club;
    }

    /**
     * Refreshes the peer only when it is already cached, then takes the title and avatar from the
     * stored copy.
     */
    void loadConversationInfo() {
        if (conversation == null) {
            return;
        }

        UserProfile profile = ActivityStore.findById(conversation.conversation.peerId);
        if (profile == null) {
            return;
        }

        ServerApi2.refreshUserInfo(this, profile, new ServerApi2.ItemListCallback3() {
            @Override
            public void onItemList(BaseModel result, String errorMsg) {
                // The null check on conversation drops the update if the screen was released
                // before the reply came back.
                if (errorMsg == null && conversation != null) {
                    UserProfile profile = ActivityStore.findById(conversation.conversation.peerId);
                    setToolbarTitle(profile.username);
                    loadPeerAvatar();
                }
            }
        });
    }

    /**
     * When conversation is a ChatNotifier, the menu is allowed only if the current user is in the
     * club's member list. Any other conversation always allows it.
     */
    boolean isMoreMenuAllowed() {

        if (isPrivateConversation()) {
            if (getGroupInfo().containsMember(AppConfig.getCurrentProfile().user.getId())) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    boolean isPrivateConversation() {
        return conversation instanceof ChatNotifier;
    }

    /**
     * Clears loaded messages, marks the record read, saves recents, stops the history listener and
     * nulls conversation. Any exception is caught and printed, so closing the screen continues
     * anyway.
     */
    void releaseConversation() {
        try {
            if (conversation != null) {
                if (conversation.getMessageList() != null) {
                    conversation.getMessages().clear();
                }
                conversation.conversation.unread = false;
                FirebaseChatService.getInstance().getChatRecents().save();

                conversation.stopHistoryListener();
                conversation = null;
            }

            chatScreen.release();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * members is cleared by refreshGroupInfo, so each page is fetched from the count loaded so far.
     */
    void loadMembers() {

        releaseProgressDialog();
        Club club = getGroupInfo();
        // Example: after 50 members have been added, the next request starts at offset 50.
        ServerApi2.fetchChatMessages(this, club, members.size(), new ServerApi2.ListCallback() {

            @Override
            public void onError(int res, String message) {
                dismissProgressDialog();
            }

            @Override
            public void onSuccess(int status, boolean hasMore, ArrayList list) {

                // Pages that arrive after release are dropped. A non-active status adds nothing
                // but still follows hasMore.
                if (status == ApiPaths.stateActive && conversation != null) {
                    members.addAll(list);
                    ActivityChatConversation.this.getGroupInfo().setMembers(members);
                    chatScreen.onDataSetChanged(true);

                    // Show the delete button when the current user is no longer a member of this group.
                    ImageView imgDone = findViewById(R.id.imgDone);
                    boolean isMeExist = ActivityChatConversation.this.getGroupInfo().findMember(AppConfig.getCurrentProfile().user.getId(), true) != null;
                    if (!isMeExist) {
                        imgDone.setImageResource(R.drawable.chat_recent_delete);
                        imgDone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteConversation();
                            }
                        });
                    }
                    else {
                        imgDone.setImageResource(R.drawable.more_white);
                        imgDone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMoreMenu();
                            }
                        });
                    }
                }

                // Calls itself for each further page until hasMore is false. The progress dialog
                // stays up until the last page or an error.
                if (hasMore && conversation != null) {
                    loadMembers();
                } else {
                    dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Sends notice 20 with the current username before removing anything. Only a result of 1
     * deletes the chat record, drops and saves the group in the profile, posts ValueHolder 95 and
     * finishes; any other result shows the error and removes nothing.
     */
    void deleteConversation()
    {
        releaseProgressDialog();
        conversation.sendNotice(AppConfig.getCurrentProfile().user.username, 20, new StatusCallback() {
            @Override
            public void onStatus(int result, String errorMessage)
            {
                dismissProgressDialog();
                if (result == 1) {
                    FirebaseChatService.getInstance().deleteConversation(conversation.conversation);
                    AppConfig.getCurrentProfile().removeGroupById(conversation.conversation.peerId);
                    AppConfig.getCurrentProfile().saveGroups();

                    EventBus.getDefault().post(new ValueHolder(95, null));
                    finish();
                }
                else {
                    ToastHelper.showSuccessToast(ActivityChatConversation.this, errorMessage);
                }
            }
        });
    }

    /**
     * The casts assume that group records were built as ChatNotifier and all other records as
     * ChatConversation in onCreate. The keyboard is hidden before the fragment is pushed.
     */
    void showMoreMenu() {

        AppUtils.hideKeyboard(this, null);
        if (conversation.conversation.isGroup()) {
            pushFragment(GroupChatPropertiesFragment.newInstance(AppConfig.getCurrentProfile().findGroupById(conversation.conversation.peerId), (ChatNotifier) conversation), true);
        } else {
            pushFragment(PrivateChatPropertiesFragment.newInstance(AppConfig.getCurrentProfile().user, (ChatConversation) conversation), true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Prefers the cropped image and falls back to original_image_path when the cropped path is
        // null or FileUtils reports size 0. Failures are caught so a bad result cannot close the
        // screen.
        if (requestCode == ViewChatScreen.REQUEST_IMAGE) {
            if (resultCode == RESULT_OK && !isDestroyed()) {
                try {
                    AppHelper.logError("picked image: " + data.getExtras());
                    String imagePath = data.getStringExtra("cropped_image_path");
                    if (imagePath == null || FileUtils.getFileSize(imagePath) == 0) {
                        imagePath = data.getStringExtra("original_image_path");
                    }
                    chatScreen.sendImage(imagePath);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open overlay, either the pinned message or the photo viewer, and
        // leaves the screen only when none is shown.
        if (overlayContainer.getVisibility() == View.VISIBLE) {
            hideOverlay();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_conversation);

        overlayContainer = findViewById(R.id.viewOverlay);

        // With no record handed over, for example after a process restart has reset the static
        // field, the screen finishes at once.
        if (pendingConversation == null) {
            finish();
            return;
        }

        // isOwn selects the one-to-one model, which has a peer avatar. Otherwise the group model
        // is used, with the avatar hidden and a member-count subtitle shown.
        if (pendingConversation.isOwn()) {
            conversation = new ChatConversation(pendingConversation);
            setToolbarTitle(pendingConversation.title);

            loadConversationInfo();
            loadPeerAvatar();
        }
        else {
            findViewById(R.id.peer_avatar).setVisibility(View.GONE);
            conversation = new ChatNotifier(pendingConversation);
            Club club = getGroupInfo();
            if (club == null) {
                club = new Club();
                club.setName(getString(R.string.gc_deleted));
            }

            setToolbarTitle(club.getName());
            TextView tvSubTitle = findViewById(R.id.tvSubTitle);
            tvSubTitle.setVisibility(View.VISIBLE);
            tvSubTitle.setText(String.format(getString(R.string.gc_subtitle), club.getCurrentMembers()));
            refreshGroupInfo();
        }

        final ImageView imgDone = findViewById(R.id.imgDone);
        imgDone.setVisibility(View.VISIBLE);
        // The button starts as delete when the more menu is not allowed; loadMembers may switch it
        // once members arrive.
        setDoneButton(!isMoreMenuAllowed());
        
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                closeConversation();
            }
        });

        conversation.init();
        // Opening marks the record read and saves recents at once; releaseConversation does the
        // same again on exit.
        conversation.conversation.unread = false;
        FirebaseChatService.getInstance().getChatRecents().save();
        chatScreen = findViewById(R.id.viewChatScreen);
        chatScreen.bind(this, conversation, false);
        // setInputEnabled's flag is passed straight to setDoneButton as the removed state, so the
        // chat screen controls the toolbar button too.
        chatScreen.listener = new ViewChatScreen.ChatScreenListener() {
            @Override
            public void onMessageSelected(ChatMessage chatMessage) {
                showPinnedMessage(chatMessage);
            }

            @Override
            public void onPhotoClick(ChatMessage message, int position, ArrayList<ChatMessage> sibling) {
                showMediaViewer(message, position, sibling);
            }

            @Override
            public void onBack() {
                closeConversation();
            }

            @Override
            public void setInputEnabled(boolean removed) {
                setDoneButton(removed);
            }

            @Override
            public void onZoom() {

            }
        };
    }

    @Override
    public void onPause() {

        // Retrying follows visibility: it stops on pause and starts again on resume, and both
        // steps skip a missing chat service instance.
        if (FirebaseChatService.getInstance() != null) {
            FirebaseChatService.getInstance().stopRetry();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (FirebaseChatService.getInstance() != null) {
            FirebaseChatService.getInstance().startRetry();
        }
    }

    void bindPinnedMessage(View view, ChatMessage msg) {

        // A null message hides the view instead of leaving it empty.
        if (msg == null) {
            view.setVisibility(View.GONE);
            return;
        }

        TextView tvName = view.findViewById(R.id.tvUsername);
        TextView tvMessage = view.findViewById(R.id.chat_msg);
        View fame = view.findViewById(R.id.fameFrame);

        UserProfile user;

        // Own messages take the current profile. Other senders must already be in ActivityStore,
        // because user is used without a null check.
        if (msg.isMine()) {
            user = AppConfig.getCurrentProfile().user;
        }
        else {
            user = ActivityStore.findById(msg.getSenderUserId());
        }

        Achievement achievement = user.getFame();
        if (achievement != null) {
            fame.setVisibility(View.VISIBLE);
            NotAchievedViewHolder.bindCell(achievement, fame, 0);
        }
        else {
            fame.setVisibility(View.GONE);
        }

        // The name is filled only when the layout shows the name field.
        if (tvName.getVisibility() == View.VISIBLE) {
            UserNameSpans.setUserText(user, tvName);
        }
        
        AvatarBinder.Companion.setupAvatarFrame(this, user, view.findViewById(R.id.avatar));
        tvMessage.setText(msg.getText());
    }

    /**
     * Releases the conversation before the base class closes, as closeConversation does on the
     * back path.
     */
    @Override
    public void closeActivity() {

        releaseConversation();

        super.closeActivity();
    }

    /**
     * Avatar source order: the current user's own avatar for a self profile, then the conversation
     * avatar when non-empty, then the profile avatar. An empty URL skips the load and leaves the
     * existing image.
     */
    void loadPeerAvatar() {

        // The peer must be cached in ActivityStore, because profile is dereferenced without a null
        // check.
        UserProfile profile = ActivityStore.findById(conversation.conversation.peerId);
        String imageUrl;
        int avatarVersion;

        if (profile.isSelf()) {
            UserProfile g = AppConfig.getCurrentProfile().user;
            imageUrl = g.getAvatar();
            avatarVersion = g.avatarVersion;
        }
        else if (!AppHelper.isEmptyOrNull(conversation.conversation.avatar)) {
            imageUrl = conversation.conversation.avatar;
            avatarVersion = UserProfile.getAvatarVersion(profile);
        }
        else {
            imageUrl = profile.getAvatar();
            avatarVersion = UserProfile.getAvatarVersion(profile);
        }

        ImageView imageView = findViewById(R.id.peer_avatar);
        if (!AppHelper.isEmptyOrNull(imageUrl)) {
            // The avatar version is the Glide signature, so a new version skips the cached image
            // for the same URL.
            com.bumptech.glide.Glide
                    .with(this)
                    .load(imageUrl)
                    .apply(RequestOptions.circleCropTransform()
                            .signature(new com.bumptech.glide.signature.ObjectKey(avatarVersion))
                            .placeholder(R.drawable.avatar_default_red))
                    .into(imageView);
        }

        // The click looks the profile up again, so it opens the copy stored at tap time.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfile profile = ActivityStore.findById(conversation.conversation.peerId);
                UserProfileActivity.launch(ActivityChatConversation.this, profile);
            }
        });
    }
}
