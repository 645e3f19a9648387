/*
 * Drives an expandable list for one recording's detail screen. A few fixed header groups come
 * first, then one group per top-level comment, whose replies are that group's children. In normal
 * mode the headers are a profile row (one account or a featured pair), an optional caption, a gift
 * summary and the comment section header; in fan mode they are a liked row and the section header.
 * Group positions map to comment indexes by subtracting headerCount, which the constructor derives
 * from the same conditions getGroupType tests, so the two must change together. Server callbacks
 * fill the shared comments list, each comment's subComments list and the gift lists, then call
 * notifyDataSetChanged. Rows open dialogs and menus whose results post, edit or delete comments.
 */
package app.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tortefen.mykara.R;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.customview.TextViewWithImages;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.TimeFormatter;
import app.util.UserNameSpans;
import app.system.AppUtils;
import app.util2.AppHelper;
import v9.AppConfig;
import app.ads.PlayerAdManager;
import app.avatar2.AvatarBinder;
import app.avatar2.TransferItem;
import app.feed3.RecordFeedHolder;
import app.friends.FollowCell;
import app.friends.UserItem;
import app.chat.FirebaseChatService;
import app.event.ValueHolder;
import fame.NotAchievedViewHolder;

import app.model2.BaseModel;
import app.model2.Comment;
import app.model2.DonationEntry;
import app.model2.Record;
import app.model2.RewardConfig;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;

/**
 * Each group id is its position and child ids are child positions, so the list cannot keep ids
 * stable across inserts; see hasStableIds.
 */
public class CommentListAdapter extends BaseExpandableListAdapter {

    /**
     * Receives clicks on the gift summary from onGiftedClick. onUser gets the track itself when
     * fan donations exist, onUsers gets the reward list, and onTrack is the fallback when nothing
     * has been gifted yet.
     */
    public interface ActionListener {
        void onUser(BaseModel user);

        void onUsers(ArrayList<RewardConfig> users);

        void onTrack(Record track);
    }

    /**
     * onGiftedClick dereferences this with no null check, so it must be assigned before the gift
     * row can be tapped.
     */
    public ActionListener listener;
    /**
     * Reward entries for the normal gift row, replaced as a whole by each successful fetchEntries
     * call in loadGifted.
     */
    ArrayList<RewardConfig> giftedUsers = new ArrayList<>();
    /**
     * Donation entries shown when isFanGifted is true, replaced as a whole by each successful
     * loadEntries call.
     */
    ArrayList<DonationEntry> giftedFans = new ArrayList<>();
    /**
     * Chosen once in the constructor. It selects the fan header layout (liked row plus section
     * header) in getGroupType and must agree with headerCount.
     */
    private boolean fanMode = false;
    Activity activity;

    /**
     * Group view type ids returned by getGroupType. typeFollowing marks a real comment group,
     * typeComment marks the fan-mode liked row, and typeEmpty is used only as the type count.
     */
    final int typeUser = 0, typeRecordTitle = 1, typeGifted = 2, typeSegment = 3, typeFollowing = 4, typeComment = 5, typeAd = 6
            , typeEmpty = 7;
    /**
     * Number of non-comment groups before the first comment; getCommentAt subtracts it from a
     * group position. For example, with a caption in normal mode it is 4, so group 4 shows
     * comments[0].
     */
    int headerCount;
    /**
     * Top-level comments in display order. getGroupType treats a null element as an ad group, and
     * removeComment, loadMore and findParent all walk this list.
     */
    ArrayList<Comment> comments;
    Record track;
    UserProfile user;
    Handler handler;
    int pageOffset;
    /**
     * The gift row most recently built by createGiftedRow. It stays null until that row is first
     * inflated, so gift data loaded earlier is only stored until then.
     */
    View giftedView;
    /**
     * Dereferenced by bindComment and the reply handlers to read and change expansion, so it has
     * to be assigned before comment rows are bound.
     */
    PullExpandableListView listView;

    // view tags for top-level and sub comment rows
    static String commentTag = "cmt", commentsTag = "cmts";

    /**
     * Builds the adapter for one track and its owner profile. The header count is fixed here: 2 in
     * fan mode, otherwise 3, or 4 when the track has a caption.
     */
    public CommentListAdapter(Activity activity, UserProfile user, Record track, boolean fanDonation) {
        this.activity = activity;
        this.user = user;
        this.track = track;
        // Default layout: user row, gift row and section header.
        headerCount = 3;//user + gift + segment
        if (fanDonation) {
            headerCount = 2;//fan mode: liked row + segment
        } else {
            // A non-empty caption adds a title row between the user row and the gift row, which
            // shifts every comment down by one group.
            if (hasRecordTitle()) headerCount = 4;
        }
        this.pageOffset = 0;

        comments = new ArrayList<>();
        handler = new Handler();
        this.fanMode = fanDonation;

        // Fan mode shows no gift row, so the gift lists are fetched only in the normal layout.
        if (!fanDonation) {
            loadGifted();
        }
    }

    /**
     * Theme default avatar. updateGiftedSection loads it lazily, and bindComment reads it again on
     * every bind.
     */
    Drawable defaultAvatar;

    /**
     * Common entry for the editor's post button. When offline it only shows a toast. When online,
     * blank text is dropped; an edit updates the comment in place and saves it; anything else goes
     * through the block check and then postComment.
     */
    void submitComment(final String text, final Comment comment, final boolean isPrivate, boolean edit) {


        if (NetworkUtils.isOnline(activity)) {
            final String _text = text.trim();
            // The text is trimmed here as well, so a caller passing only whitespace sends nothing.
            if (_text.length() == 0) return;
            if (edit) {
                comment.text = _text;
                // A private comment records the track owner's id as publicUserId and a public one
                // records 0. The editor reads publicUserId > 0 as checked.
                if (isPrivate)
                    comment.publicUserId = track.recorder.getId();
                else comment.publicUserId = 0;
                // The local text and flag are already changed before the server answers. On error
                // they stay changed, and the list is redrawn only on success.
                ServerApi2.updateComment(track, comment, isPrivate ? 1 : 0, new ServerApi2.ObjectCallback() {
                    @Override
                    public void onObject(Object object, String error) {
                        if (error == null) notifyDataSetChanged();
                    }
                });
            } else {
                // The last argument is 1 when a parent comment is given and 0 for a new top-level
                // comment. The parent object itself is passed separately.
                checkAndPostComment(_text, comment, isPrivate, comment == null ? 0 : 1);
            }
        } else {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
        }

    }

    /**
     * Non-cancellable notice that the user may not comment; the OK button only closes it.
     */
    private void showBlockedDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(R.string.you_are_blocked_cannot_comment);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        final androidx.appcompat.app.AlertDialog dg = builder.create();
        dg.show();
    }

    /**
     * Asks the server whether the current user is blocked by the track owner before posting. A
     * true result shows the blocked dialog, false posts the comment, and an error shows the server
     * message with nothing posted.
     */
    private void checkAndPostComment(final String _text, final Comment comment, final boolean isPrivate, final int parentId) {
        ServerApi2.blockUser(activity, track.recorder.getId(), new ServerApi2.ResultCallback() {
            @Override
            public void onSuccess(int command, Object object) {
                // The callback object is unboxed as a Boolean, so any other result type would
                // throw here.
                boolean isBlock = (boolean) object;
                if (isBlock) {
                    showBlockedDialog();
                } else {
                    postComment(_text, comment, isPrivate, parentId);
                }
            }

            @Override
            public void onError(int command, String message) {
                ToastHelper.showSuccessToast(activity, message);
            }
        });
    }

    /**
     * Sends the comment and places the returned one locally. A reply is appended to the end of its
     * parent's subComments. A top-level comment is inserted at index 0 and the track's comment
     * count goes up by one.
     */
    private void postComment(String _text, final Comment comment, final boolean isPrivate, int parentId) {
        ServerApi2.postComment(activity, track, _text, comment, isPrivate ? 1 : 0, parentId, new ServerApi2.CommentAddedCallback() {
            @Override
            public void onCommentAdded(Record track, String name, Comment c, String error) {
                if (error == null) {
                    // A parent with a null subComments list sends the new comment to the top of
                    // the main list. The reply handlers create that list first, so the reply path
                    // normally takes the first branch.
                    if (comment != null && comment.subComments != null) {
                        comment.subComments.add(c);
                    } else {
                        comments.add(0, c);
                        CommentListAdapter.this.track.commentCount++;
                    }
                    notifyDataSetChanged();
                } else
                    ToastHelper.showSuccessToast(activity, error);
            }
        });
    }

    /**
     * Fan-mode header row: a compact feed cell of type 10 showing the track's like count. It is
     * marked active when the current profile's followedIds contains the track id, and its
     * more-button and top divider are hidden.
     */
    private View createLikedRow() {//liked for song
        View v = activity.getLayoutInflater().inflate(R.layout.item_following_sang_liked_played_v2, null);
        TransferItem item = new TransferItem();
        item.setType(10);
        item.setDetail(track);
        item.setSize(track.likeCount);
        item.setActive(AppConfig.getCurrentProfile().followedIds.contains(track.getId()));
        RecordFeedHolder holder = new RecordFeedHolder(v, activity);
        holder.bindCompact(item, null);
        v.findViewById(R.id.imgFMore).setVisibility(View.GONE);
        v.findViewById(R.id.divider_top).setVisibility(View.GONE);
        v.findViewById(R.id.divider_bottom).setVisibility(View.VISIBLE);
        return v;
    }


    /**
     * Clears the list and redraws so only the headers remain, then loads 20 comments. The list is
     * now empty, so loadMore starts with a null cursor.
     */
    public void reloadComments(final OnDoneListener listener) {
        comments.clear();
        notifyDataSetChanged();
        loadMore(20, listener);
    }


    /**
     * Redraws the gift row from whichever gift list applies. It returns at once if the row has not
     * been built yet; createGiftedRow calls it again after inflating.
     */
    void updateGiftedSection() {
        if (giftedView == null) return;
        final int[] giftedSamples;

        TextView giftedTotal = giftedView.findViewById(R.id.gifted_totalnum);
        // A zero exPoint total hides the total label and shows the sample strip; otherwise the
        // total shows and the strip is hidden. The branches below may override this.
        if (track.exPoint == 0) {
            giftedTotal.setVisibility(View.GONE);
            giftedView.findViewById(R.id.gifted_samples).setVisibility(View.VISIBLE);
        } else {
            giftedTotal.setVisibility(View.VISIBLE);
            giftedView.findViewById(R.id.gifted_samples).setVisibility(View.GONE);
        }

        // Sets the total's visibility again from exPoint alone, then fills in its formatted text.
        giftedTotal.setVisibility(track.exPoint == 0 ? View.GONE : View.VISIBLE);
        giftedTotal.setText(AppUtils.formatSize(track.exPoint));
        int countFan;
        // Fan branch: up to five donor avatars, each with that donor's pointDonated figure.
        if (isFanGifted()) {
            if (defaultAvatar == null) {
                int[] styledAttributes = {R.attr.ava_default};
                TypedArray t = activity.obtainStyledAttributes(styledAttributes);
                defaultAvatar = t.getDrawable(0);
                t.recycle();
            }
            if (giftedFans.size() > 0) {
                giftedView.findViewById(R.id.gifted_be_first_friend).setVisibility(View.INVISIBLE);
                giftedView.findViewById(R.id.gifted_samples).setVisibility(View.VISIBLE);

                // Shows at most five samples. For example, 8 donors show entries 0 to 4, and 3
                // donors show 0 to 2 with cells 3 and 4 left hidden.
                countFan = giftedFans.size() > 5 ? 5 : giftedFans.size();
                int[] cellsFan = {R.id.giftedfan_sample0, R.id.giftedfan_sample1, R.id.giftedfan_sample2, R.id.giftedfan_sample3, R.id.giftedfan_sample4};
                // All five cells are hidden first so that cells filled from an earlier, longer
                // list do not stay visible.
                for (int i = 0; i < 5; i++) {
                    giftedView.findViewById(cellsFan[i]).setVisibility(View.INVISIBLE);
                }
                for (int i = 0; i < countFan; i++) {
                    View giftedCell = giftedView.findViewById(cellsFan[i]);
                    giftedCell.setVisibility(View.VISIBLE);
                    AvatarImage imgUser = giftedCell.findViewById(R.id.giftedfan_icon);
                    DonationEntry entry = giftedFans.get(i);
                    UserProfile acc = entry.user;
                    imgUser.bindAccount(acc, false);
                    imgUser.loadAvatar();
                    TextView numPrice = giftedCell.findViewById(R.id.giftedfan_num);
                    // The figure comes from the donor's profile (acc.pointDonated), not from the
                    // donation entry itself.
                    numPrice.setText("" + AppUtils.formatSize(acc.pointDonated));
                }
            } else {
                // No donors: show the be-first prompt and hide both the samples and the total.
                giftedView.findViewById(R.id.gifted_be_first_friend).setVisibility(View.VISIBLE);
                giftedView.findViewById(R.id.gifted_samples).setVisibility(View.GONE);
                giftedTotal.setVisibility(View.GONE);
            }

        } else if (giftedUsers.size() > 0) {
            // Normal branch: up to five reward thumbnails, each labelled with its amount.
            giftedView.findViewById(R.id.gifted_be_first_friend).setVisibility(View.GONE);
            giftedView.findViewById(R.id.gifted_samples).setVisibility(View.VISIBLE);

            // Same cap of five as the fan branch.
            countFan = giftedUsers.size() > 5 ? 5 : giftedUsers.size();

            giftedSamples = new int[]{R.id.gifted_sample0, R.id.gifted_sample1, R.id.gifted_sample2, R.id.gifted_sample3, R.id.gifted_sample4};
            for (int s : giftedSamples) {
                giftedView.findViewById(s).setVisibility(View.INVISIBLE);
            }
            for (int i = 0; i < countFan; i++) {
                View giftedCell = giftedView.findViewById(giftedSamples[i]);
                giftedCell.setVisibility(View.VISIBLE);
                RewardConfig entry = giftedUsers.get(i);
                entry.loadThumb((ImageView) giftedCell.findViewById(R.id.gifted_icon));
                TextView numPrice = giftedCell.findViewById(R.id.gifted_num);
                numPrice.setText("" + entry.amount);
            }
        } else {
            // Empty normal list: show the prompt and hide the samples and the total, whatever
            // exPoint says.
            giftedView.findViewById(R.id.gifted_be_first_friend).setVisibility(View.VISIBLE);
            giftedView.findViewById(R.id.gifted_samples).setVisibility(View.GONE);
            giftedTotal.setVisibility(View.GONE);

        }
    }


    /**
     * Deletes a comment by id. If a top-level comment matches, it is removed and the track's
     * comment count drops by one. Otherwise the first matching reply is removed without touching
     * the count. The search stops at the first match, and no match changes nothing.
     */
    void removeComment(Comment comment) {
        for (int n = 0; n < comments.size(); n++) {
            Comment cmt = comments.get(n);
            if (cmt.getId() == comment.getId()) {
                // Removes by the passed object rather than by index n, so the list's own equality
                // rule decides which element goes.
                comments.remove(comment);
                track.commentCount--;
                return;
            } else {
                if (cmt.subComments != null && cmt.subComments.size() > 0) {
                    for (int i = 0; i < cmt.subComments.size(); i++) {
                        Comment subCmt = cmt.subComments.get(i);
                        if (subCmt.getId() == comment.getId()) {
                            cmt.subComments.remove(subCmt);
                            return;
                        }
                    }
                }
            }
        }
    }


    /**
     * Fetches the gift data for the current mode: page 0 of donations when isFanGifted, the reward
     * list otherwise. An error or null result leaves the previous list and the row unchanged.
     */
    public void loadGifted() {
        if (isFanGifted()) {
            ServerApi2.loadEntries(activity, track, 0, new ServerApi2.PagedCallback<DonationEntry>() {
                @Override
                public void onResult(ArrayList<DonationEntry> result, boolean hasMore, String error) {
                    if (error == null && result != null) {
                        giftedFans.clear();
                        giftedFans.addAll(result);
                        updateGiftedSection();
                    }
                }
            });
        } else {
            ServerApi2.fetchEntries(activity, track, new ServerApi2.ItemListCallback<RewardConfig>() {
                @Override
                public void onResult(ArrayList<RewardConfig> result, String error) {
                    if (error == null && result != null) {
                        giftedUsers.clear();
                        giftedUsers.addAll(result);
                        updateGiftedSection();
                    }
                }
            });
        }
    }

    /**
     * Maps a group position to an index in comments. Header positions give negative values, for
     * example group 1 with 3 headers gives -2.
     */
    int toCommentIndex(int group) {
        return group - headerCount;
    }

    /**
     * Single-account header row for the track owner. For the owner themself the follow box and
     * chat icon are hidden and row taps do nothing; otherwise a tap opens the profile, and the
     * follow box starts a CommentLikeTask.
     */
    View createUserCell() {
        View userRow = LayoutInflater.from(activity).inflate(R.layout.item_user_cell, null);
        userRow.findViewById(R.id.item_bottom_seperator);
        final FollowCell item = new FollowCell(activity, userRow);
        userRow.setTag(item);
        item.followCheck.setVisibility(View.VISIBLE);
        item.loading.setVisibility(View.GONE);
        final boolean self;
        // Decides self-ness by comparing ids with the logged-in profile, which also controls the
        // row click below.
        if (user.getId() == AppConfig.getCurrentProfile().user.getId()) {
            self = true;
            item.followCheck.setVisibility(View.GONE);
            item.chatIcon.setVisibility(View.GONE);
        } else {
            self = false;
        }

        final UserItem data = new UserItem();
        data.setUser(user);
        data.setViewType(2);
        data.setFollowerCount(user.followers);
        // The pending flag comes from whether the current profile's joined list already contains
        // this user.
        data.setPending(AppConfig.getCurrentProfile().isInJoinedList(user));
        data.setProgressBar(item.loading);
        item.bindAccount(data);
        // The click handler takes its UserItem from the checkbox's tag rather than from data. Only
        // the progress bar is copied from data, and the position is always 0 because this is the
        // first group.
        item.followCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox likeBox = (CheckBox) v;
                UserItem tagData = (UserItem) likeBox.getTag();
                tagData.setCheckBox(likeBox);
                tagData.setPosition(0);
                tagData.setProgressBar(data.getProgressBar());
                new CommentLikeTask(tagData).execute();
            }
        });
        userRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (self) return;
                ActivityFragmentCarrier.openProfile(activity, user);
            }
        });

        userRow.findViewById(R.id.chat_to_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null)
                    FirebaseChatService.openConversation(user, activity);
            }
        });
        // Ad slot inside the header row, filled only when the ad manager is enabled; otherwise it
        // is collapsed.
        RelativeLayout adUnit = userRow.findViewById(R.id.ad_unit);
        if(PlayerAdManager.getInstance().isEnabled(activity)){
            adUnit.setVisibility(View.VISIBLE);
            PlayerAdManager.getInstance().getPlayerView(0, adUnit, activity);
        }else {
            adUnit.setVisibility(View.GONE);
        }

        return userRow;
    }

    /**
     * Two-account header row: featUser in the first slot and the recorder in the second. Both must
     * be non-null because their ids are read at once. Each slot gets its own follow, profile and
     * chat handlers, built as in createUserCell.
     */
    View createUserPair() {
        View userRow = LayoutInflater.from(activity).inflate(R.layout.item_user_cell2, null);
        userRow.findViewById(R.id.item_bottom_seperator);
        UserProfile[] accounts_ = new UserProfile[]{track.featUser, track.recorder};

        int[] userViewResIds = new int[]{R.id.user_1, R.id.user_2};
        for (int n = 0; n < 2; n++) {
            final UserProfile account = accounts_[n];
            final View userView = userRow.findViewById(userViewResIds[n]);
            final FollowCell item = new FollowCell(activity, userView);
            item.followCheck.setVisibility(View.VISIBLE);
            item.loading.setVisibility(View.GONE);
            if (account.getId() == AppConfig.getCurrentProfile().user.getId()) {
                item.followCheck.setVisibility(View.GONE);
                item.chatIcon.setVisibility(View.GONE);
            }
            final UserItem data = new UserItem();
            // The slot's tag holds its UserItem so the profile click can read which account to
            // open.
            userView.setTag(data);
            item.showCount = false;
            data.setUser(accounts_[n]);
            data.setViewType(2);
            data.setFollowerCount(accounts_[n].followers);
            data.setPending(AppConfig.getCurrentProfile().isInJoinedList(accounts_[n]));
            data.setProgressBar(item.loading);
            item.bindAccount(data);

            item.followCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox likeBox = (CheckBox) v;
                    UserItem tagData = (UserItem) likeBox.getTag();
                    tagData.setCheckBox(likeBox);
                    tagData.setPosition(0);
                    tagData.setProgressBar(data.getProgressBar());
                    new CommentLikeTask(tagData).execute();
                }
            });

            // Each slot works out its own self flag, so only the current user's slot ignores taps.
            final boolean self = AppConfig.getCurrentProfile().user.getId() == accounts_[n].getId();
            userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (self) return;
                    UserItem data = (UserItem) userView.getTag();
                    ActivityFragmentCarrier.openProfile(activity, data.getUser());
                }
            });

            userView.findViewById(R.id.chat_to_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (account != null)
                        FirebaseChatService.openConversation(account, activity);
                }
            });
        }

        RelativeLayout adUnit = userRow.findViewById(R.id.ad_unit);
        if(PlayerAdManager.getInstance().isEnabled(activity)){
            adUnit.setVisibility(View.VISIBLE);
            PlayerAdManager.getInstance().getPlayerView(0, adUnit, activity);
        }else {
            adUnit.setVisibility(View.GONE);
        }

        return userRow;
    }


    /**
     * Pages through comments after the cursor comment, collecting them into childs until at least
     * limit are held or the server has no more. Each page is added in reverse order, and the last
     * collected item becomes the next cursor. For example, with limit 20, a first page of 10 with
     * hasMore recurses from childs[9], and a second page of 12 gives 22 and stops.
     */
    void loadReplies(final Comment comment, final ArrayList<Comment> childs, final int limit, final OnDoneListener listener) {
        ServerApi2.loadComments(activity, track, comment, new ServerApi2.CommentListCallback() {
            @Override
            public void onCommentsLoaded(Record track, Comment parent, ArrayList<Comment> currentComments, boolean hasMore, String error) {
                if (error == null && currentComments != null) {
                    for (int i = currentComments.size() - 1; i >= 0; i--) {
                        Comment c = currentComments.get(i);
                        childs.add(c);
                    }
                    if (childs.size() < limit && hasMore) {
                        loadReplies(childs.get(childs.size() - 1), childs, limit, listener);
                    } else {
                        // The success path calls listener with no null check, so callers must
                        // always pass one. On error, childs keeps whatever earlier pages added.
                        listener.onDone(hasMore);
                    }
                } else {
                    // Shows the server error and reports no more pages. The null check here guards
                    // only this branch.
                    ToastHelper.showSuccessToast(activity, error);
                    if (listener != null)
                        listener.onDone(false);
                }
            }
        });
    }


    /**
     * Thin wrapper used by callbacks to redraw the whole list.
     */
    void refresh() {
        this.notifyDataSetChanged();
    }


    /**
     * A null parent opens the editor for a new top-level comment; a non-null one opens it for a
     * reply to that comment.
     */
    void showCommentDialog(Comment parent) {
        showCommentEditor(parent, false, false);
    }

    /**
     * Opens the comment dialog in one of three modes. With edit, parent is the comment being
     * changed; with reply, parent is the comment replied to; with neither, it is a new post. It
     * does nothing unless AppConfig's level check passes.
     */
    void showCommentEditor(final Comment parent, final boolean edit, final boolean reply) {
        if (!AppConfig.checkLevelOrShowDialog(activity)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String commentTitle = activity.getResources().getString(R.string.comment_text_hint);
        builder.setTitle(reply ? activity.getString(R.string.reply_text_hint) : commentTitle);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View layout = inflater.inflate(R.layout.dialog_comment, null);
        final EditText input = layout.findViewById(R.id.edt_comment);
        final CheckBox privateComment = layout.findViewById(R.id.cb_global_private_comment);

        // edit existing comment
        if (edit) {
            // Prefills the existing text; its privacy is read back from publicUserId as set in
            // submitComment.
            input.setText(parent.text);
            privateComment.setChecked(parent.publicUserId > 0);
        }

        // Replies hide the private checkbox. For an edited reply the box keeps the state set
        // above, so the saved privacy flag is carried through to submitComment.
        if (reply) {
            input.setHint(activity.getString(R.string.reply_text_hint));
            privateComment.setVisibility(View.GONE);
        } else {
            privateComment.setVisibility(View.VISIBLE);

            if (privateComment.isChecked())
                input.setHint(R.string.comment_private_hint);
            else
                input.setHint(R.string.comment_public_hint);

            // Keeps the hint matched to the checkbox as the user toggles it.
            privateComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (privateComment.isChecked())
                        input.setHint(R.string.comment_private_hint);
                    else
                        input.setHint(R.string.comment_public_hint);
                }
            });
        }

        builder.setView(layout);
        // Blank text after trimming is ignored here as well as in submitComment.
        builder.setPositiveButton(activity.getResources().getString(R.string.post_comment), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString().trim();
                if (text.length() > 0)
                    submitComment(text, parent, privateComment.isChecked(), edit);
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dia, int which) {
                dia.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        // Requests the soft keyboard as the dialog opens; the window exists once create() has run.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        // Dialog buttons exist only after show(), so enabling has to come after it. New text
        // starts disabled, while an edit starts enabled because it is prefilled.
        if (edit) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        // Enables posting only while the trimmed input is non-empty, for example "  " keeps the
        // button off.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                if (TextUtils.isEmpty(text))
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                else
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Builds reply rows. Header groups have no children, and a reply is bound in the reply layout
     * with groupPosition -1 and a 50dp left indent. If getChild finds nothing, convertView is
     * returned unchanged.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        if (groupPosition < headerCount)
            return null;

        final Object item = getChild(groupPosition, childPosition);
        if (item != null && item instanceof Comment) {
            final Comment subComment = (Comment) item;
            convertView = bindComment(-1, subComment, convertView, false);
            convertView.setPadding((int) AppUtils.dpToPx(50, activity), convertView.getPaddingTop(),
                    convertView.getPaddingRight(), convertView.getPaddingBottom());
        }

        return convertView;
    }

    /**
     * Headers, null entries and comments without a subComments list all report 0 children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        Comment cmt = getCommentAt(groupPosition);
        if (cmt != null) {
            if (cmt.subComments != null)
                return cmt.subComments.size();
        }

        return 0;
    }

    /**
     * All children share one layout type.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {

        return 0;
    }


    @Override
    public int getChildTypeCount() {
        return 1;
    }

    /**
     * Returns the reply at childPosition or null. An index past the end of subComments gives null
     * rather than throwing.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) return null;
        Comment cmt = getCommentAt(groupPosition);
        if (cmt != null && cmt.subComments != null && cmt.subComments.size() > childPosition)
            return cmt.subComments.get(childPosition);

        return null;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getCommentAt(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Maps a position to a row kind. Normal layout with a caption: 0 user, 1 title, 2 gift, 3
     * section header. Without a caption the title is dropped and the rest move up one. Fan layout:
     * 0 liked row, 1 section header. Later positions are comment groups, or ad groups when
     * getCommentAt returns null.
     */
    @Override
    public int getGroupType(int groupPosition) {
        if (!fanMode) {
            if (groupPosition == 0) return typeUser;//user row
            if (hasRecordTitle()) {
                if (groupPosition == 1) return typeRecordTitle;
                if (groupPosition == 2) return typeGifted;
                if (groupPosition == 3) return typeSegment;
            } else {
                if (groupPosition == 1) return typeGifted;
                if (groupPosition == 2) return typeSegment;
            }
            // A non-null comment is drawn through the comment branch of getGroupView, since
            // typeFollowing matches none of the header branches.
            if (getCommentAt(groupPosition) != null) return typeFollowing;
            return typeAd;
        } else {
            if (groupPosition == 0)
                return typeComment;//liked row in fan mode
            if (groupPosition == 1) return typeSegment;
            if (getCommentAt(groupPosition) != null) return typeFollowing;
            return typeAd;
        }
    }

    /**
     * Returns 7, one more than the largest id used (typeAd is 6), so every id from getGroupType
     * stays below the count.
     */
    @Override
    public int getGroupTypeCount() {
        return typeEmpty;
    }


    /**
     * Header rows are inflated fresh each time and ignore convertView; only comment rows and ads
     * reuse it. The section header shows the live comment count and opens a new-comment dialog.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View groupView = convertView;
        int groupType = getGroupType(groupPosition);
        if (groupType == typeUser) {
            groupView = createUserRow();
        } else if (groupType == typeRecordTitle) {
            groupView = createRecordTitle();
        } else if (groupType == typeGifted) {
            groupView = createGiftedRow();
        } else if (groupType == typeSegment) {
            groupView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.view_player_playback_comment_title, null);
            ((TextView) groupView.findViewById(R.id.comment_segment_title)).setText(activity.getResources().getString(R.string.comment_segment_title) + " • " + track.commentCount);
            ((TextView) groupView.findViewById(R.id.view_playback_comment_button_title)).setText(activity.getResources().getString(R.string.order_comment));
            groupView.findViewById(R.id.view_playback_comment_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommentDialog(null);
                }
            });
        } else if (groupType == typeComment)
            groupView = createLikedRow();
        else if (groupType == typeAd) {
            // Ad groups are fully delegated to the ad manager, which receives the group position
            // and the recycled view.
            convertView = PlayerAdManager.getInstance().getView(groupPosition, R.layout.item_user_cell_ads_include, (ViewGroup) convertView, parent.getContext());
            return convertView;
        } else {
            // Binding errors are printed and swallowed. The returned view is then convertView,
            // which may be null.
            try {
                final Comment comment = getCommentAt(groupPosition);
                if (comment != null) {
                    groupView = bindComment(groupPosition, comment, convertView, true);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return groupView;
    }

    /**
     * Appends a page of comments. With ads enabled the ad manager merges the new page into
     * comments itself; otherwise they are appended as given. The list is redrawn either way.
     */
    synchronized public void addComments(ArrayList<Comment> comments_) {
        if(PlayerAdManager.getInstance().isEnabled(activity)){
            PlayerAdManager.getInstance().insertAds(activity, comments, comments_);
        }else {
            comments.addAll(comments_);
        }
        notifyDataSetChanged();
    }

    /**
     * With no comments only the header groups are shown, for example 4 groups with a caption.
     */
    @Override
    public int getGroupCount() {
        return headerCount + comments.size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Renders comment text in plain or VIP style. A user is VIP when their donation level is above
     * 4 or canUseFrees is true. The VIP style depends on the level: below 5, then 5, then 6, then
     * 7 and up.
     */
    void bindVipBadge(View convertView, final String commentText, UserProfile user) {
        View v = convertView.findViewById(R.id.comment_vip);
        boolean isVip = user.getDiamondsDonatedLevel() > 4 || user.canUseFrees();
        // plain text for non-VIP users
        if (!isVip) {
            v.setVisibility(View.GONE);
            convertView.findViewById(R.id.comment_string0).setVisibility(View.VISIBLE);
            TextView comment0 = convertView.findViewById(R.id.comment_string0);
            comment0.setText(commentText);
        } else {
            v.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.comment_string0).setVisibility(View.GONE);
            TextView comment = v.findViewById(R.id.comment_string);
            comment.setText(commentText);

            ImageView vipStar = v.findViewById(R.id.vipStar);
            vipStar.setVisibility(View.VISIBLE);
            int level = user.getDiamondsDonatedLevel();
            // Only reachable through canUseFrees. For example, level 2 gets the level-4 background
            // with dark text and no star.
            if (level < 5) {
                comment.setBackgroundResource(R.drawable.bg_comment_vip4);
                comment.setTextColor(0xff2c2c2c);
                vipStar.setVisibility(View.GONE);
            } else if (level == 5) {
                comment.setBackgroundResource(R.drawable.bg_comment_vip5);
                comment.setTextColor(0xffffffff);
            } else if (level == 6) {
                comment.setBackgroundResource(R.drawable.bg_comment_vip6);
                comment.setTextColor(0xffffffff);
            } else {
                comment.setBackgroundResource(R.drawable.bg_comment_vip7);
                comment.setTextColor(0xffffffff);
            }
        }
    }

    /**
     * A featured user on the track switches the header to the two-account layout.
     */
    View createUserRow() {
        if (track.featUser != null) {
            return createUserPair();
        } else {
            return createUserCell();
        }
    }

    /**
     * Caption header, shown only when hasRecordTitle is true.
     */
    View createRecordTitle() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View headerView = inflater.inflate(R.layout.view_player_playback_record_title, null);
        ((TextView) headerView.findViewById(R.id.record_title)).setText(track.caption);
        return headerView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Binds a comment into a top-level row (isGroup true, real position) or a reply row (isGroup
     * false, groupPosition -1). It inflates the matching layout when there is nothing to reuse,
     * wires the menu, avatar and reply handlers, and fills the name, text style, fame and time.
     */
    View bindComment(final int groupPosition, final Comment comment, View convertView, boolean isGroup) {
        ViewGroup commentRow;
        if (convertView != null)
            commentRow = (ViewGroup) convertView;
        else
            commentRow = null;

        if (commentRow == null) {
            if (isGroup) {
                commentRow = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.view_player_playback_comment, null);
                // The tag marks which of the two layouts was inflated.
                commentRow.setTag(commentTag);
                // The zero left inset is set only on freshly inflated group rows; reply rows get
                // their 50dp indent in getChildView.
                commentRow.setPadding((int) AppUtils.dpToPx(0, activity), commentRow.getPaddingTop(),
                        commentRow.getPaddingRight(), commentRow.getPaddingBottom());
            } else {
                commentRow = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.view_player_playback_comment_sub, null);
                commentRow.setTag(commentsTag);
            }
        }

        // The reply indicator appears only on a collapsed top-level row that has replies. Reply
        // rows skip it because their position is -1.
        View subCommentFlag = commentRow.findViewById(R.id.view_reply_expand);
        if (subCommentFlag != null) {
            if (comment.subComments != null && comment.subComments.size() > 0 && groupPosition != -1) {
                if (!listView.isGroupExpanded(groupPosition))
                    subCommentFlag.setVisibility(View.VISIBLE);
                else
                    subCommentFlag.setVisibility(View.GONE);
            } else
                subCommentFlag.setVisibility(View.GONE);
        }

        // The menu receives the group position so its reply action can expand the right group.
        View commentMenu = commentRow.findViewById(R.id.imgFMore);
        commentMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentMenu(comment, groupPosition);
            }
        });
        // user click avatar
        commentRow.findViewById(R.id.comment_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityFragmentCarrier.openProfile(activity, comment.user);
            }
        });
        // Only layouts containing the reply link get this handler.
        TextView replyNav = commentRow.findViewById(R.id.tv_reply_navigation);
        if (replyNav != null) {
            replyNav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // make sure replies can be added
                    if (comment.subComments == null)
                        comment.subComments = new ArrayList<Comment>(5);
                    Comment parentComment;
                    // A reply to a reply is attached to its top-level comment, found by parentId.
                    // A top-level comment expands its own group, and also loads more replies if it
                    // already has some.
                    if (comment.isSubComment()) {
                        parentComment = findParent(comment);
                    } else {
                        parentComment = comment;
                        CommentListAdapter.this.listView.expandGroup(groupPosition);
                        if (comment != null && comment.subComments.size() > 0) {
                            CommentListAdapter.this.listView.expandGroupAndLoad(groupPosition);
                        }
                    }
                    showCommentEditor(parentComment, false, true);
                }
            });
        }

        // Reads the themed default avatar again on every bind.
        int[] styledAttributes = {R.attr.ava_default};
        TypedArray t = activity.obtainStyledAttributes(styledAttributes);
        defaultAvatar = t.getDrawable(0);
        t.recycle();

        // Group rows use the custom avatar view; reply rows load into a plain ImageView through
        // AvatarBinder.
        if (isGroup) {
            AvatarImage image = commentRow.findViewById(R.id.comment_avatar);
            image.setMsAccount(comment.user);
            image.loadAvatar();
        } else {
            ImageView avatar = commentRow.findViewById(R.id.comment_avatar);
            AvatarBinder.Companion.loadAccountAvatar(comment.user, avatar);
        }

        TextView editor = (TextViewWithImages) commentRow.findViewById(R.id.comment_username);

        UserProfile user = comment.user;
        String userName = user.username;
        new UserNameSpans();
        // The user label is appended only when a username exists; otherwise the text is set to the
        // null username.
        editor.setText(user.username != null ? userName + " " + UserNameSpans.getUserLabel(user) : userName);

        // Users with canUseFrees get the theme's action-bar colour for their name; others get the
        // standard label colour.
        if (user.canUseFrees()) {
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            editor.setTextColor(ContextCompat.getColor(activity, typedValue.resourceId));
        } else
            editor.setTextColor(ContextCompat.getColor(activity, R.color.kTableViewLabelColor));

        bindVipBadge(commentRow, comment.text, comment.user);

        // include fame
        if (user.getFame() != null) {
            commentRow.findViewById(R.id.fameFrame).setVisibility(View.VISIBLE);
            NotAchievedViewHolder.bindCell(user.getFame(), commentRow, 0);
        } else {
            commentRow.findViewById(R.id.fameFrame).setVisibility(View.GONE);
        }

        ((TextView) commentRow.findViewById(R.id.comment_time)).setText(TimeFormatter.timeAgoOrNull(comment.time, activity));

        return commentRow;

    }

    /**
     * Inflates the gift row for the current mode and keeps it in giftedView, so later
     * updateGiftedSection calls draw into the latest row. Tapping it forwards to onGiftedClick.
     */
    View createGiftedRow() {
        if (isFanGifted()) {
            giftedView = activity.getLayoutInflater().inflate(R.layout.view_player_playback_giftedfan_row, null);
        } else {
            giftedView = activity.getLayoutInflater().inflate(R.layout.view_player_playback_gifted_row, null);
        }
        giftedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGiftedClick();
            }
        });
        updateGiftedSection();
        return giftedView;
    }

    /**
     * Returns null for header positions and for positions past the end. For example, with 3
     * headers and 5 comments, groups 3 to 7 give comments 0 to 4, and 8 gives null.
     */
    Comment getCommentAt(int groupPosition) {
        int commentIndex = toCommentIndex(groupPosition);
        if (commentIndex >= 0 && commentIndex < comments.size()) {
            Comment comment = comments.get(commentIndex);
            return comment;
        }

        return null;
    }

    /**
     * Loads the next page after the last comment held; an empty list gives a null cursor, which
     * reloadComments relies on to start from the top.
     */
    void loadMore(final int limit, final OnDoneListener listener) {
        Comment lastComment = comments.size() > 0 ? comments.get(comments.size() - 1) : null;
        // If the last entry is null and more than two are held, the one before it becomes the
        // cursor.
        if (lastComment == null && comments.size() > 2) {
            lastComment = comments.get(comments.size() - 2);
        }
        final ArrayList<Comment> childs = new ArrayList<>();
        // The caller's listener runs before the collected comments are added, so it sees the list
        // as it was. The comments are then added, even after an error.
        loadReplies(lastComment, childs, limit, new OnDoneListener() {
            @Override
            public void onDone(boolean hasMore) {
                listener.onDone(hasMore);
                addComments(childs);
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Finds a reply's top-level comment by parentId among loaded comments. With no match it
     * returns a new empty Comment rather than null, so callers never get null.
     */
    Comment findParent(Comment subComment) {
        for (Comment comment : comments) {
            if (comment.getId() == subComment.parentId)
                return comment;
        }

        return new Comment();
    }

    /**
     * True for a non-null, non-empty caption; this decides the extra header row.
     */
    boolean hasRecordTitle() {
        return track.caption != null && track.caption.length() > 0;
    }

    /**
     * True when the current profile reports this track as its own event; this chooses the donation
     * layout and data over rewards.
     */
    boolean isFanGifted() {
        if (track != null) {
            return AppConfig.getCurrentProfile().isCurrentUserEvent(track);
        } else {
            return false;
        }
    }

    /**
     * Callback for paged loads; hasMore tells whether another page exists.
     */
    public static interface OnDoneListener {
        /* check hasMore to know if there are more comments to load */
        void onDone(boolean hasMore);
    }


    /**
     * Loads more replies for a comment that already shows some, using its first reply as the
     * cursor. A comment with no replies, or with hasSubComments false, reports no more at once.
     */
    public void loadCommentReplies(final Comment comment, final OnDoneListener listener) {
        if (comment.subComments == null || comment.subComments.size() == 0 || !comment.hasSubComments) {
            listener.onDone(false);
            return;
        }

        final Comment subComment = comment.subComments.get(0);
        ServerApi2.listComments(activity, track, comment, subComment, new ServerApi2.CommentListCallback() {
            @Override
            public void onCommentsLoaded(Record track, Comment parent, ArrayList<Comment> currentComments, boolean hasMore, String error) {
                // On error nothing changes, but the listener is still told hasMore.
                if (error == null) {
                    // Stores hasMore on the parent, adds each reply whose id is not already
                    // present, then sorts the whole list oldest first. Failures are printed and
                    // swallowed.
                    try {
                        // save hasMore flag
                        parent.hasSubComments = hasMore;
                        // append items
                        for (int i = currentComments.size() - 1; i >= 0; i--) {
                            Comment comment = currentComments.get(i);
                            boolean found = false;
                            // skip replies already present
                            for (Comment item : parent.subComments) {
                                if (item.getId() == comment.getId()) {
                                    found = true;
                                }
                            }
                            if (!found)
                                parent.subComments.add(comment);
                        }
                        // Ascending by time. For example, replies at times 30, 10 and 20 end up
                        // ordered 10, 20, 30.
                        Collections.sort(parent.subComments, new Comparator<Comment>() {
                            @Override
                            public int compare(Comment lhs, Comment rhs) {
                                if (lhs.time > rhs.time)
                                    return 1;
                                else if (lhs.time < rhs.time)
                                    return -1;
                                else return 0;
                            }
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                listener.onDone(hasMore);
            }
        });
    }

    /**
     * Opens the comment menu after attaching the track to the comment, then acts on the chosen id:
     * 0 reply, 1 edit, 2 delete, 3 report, 4 copy text.
     */
    void showCommentMenu(final Comment comment, final int groupIndex) {
        comment.record = track;
        CommentMenu.show(comment, activity, new CommentMenu.MenuItemListener() {
            @Override
            public void onItemSelected(int itemId, Comment selectedComment) {
                // The reply action matches the reply link in bindComment: make sure subComments
                // exists, pick the top-level parent, and expand that group when the comment is top
                // level.
                if (itemId == 0) {
                    // make sure replies can be added
                    if (selectedComment.subComments == null)
                        selectedComment.subComments = new ArrayList<Comment>(5);
                    Comment parentComment;
                    if (selectedComment.isSubComment()) {
                        parentComment = findParent(selectedComment);
                    } else {
                        parentComment = selectedComment;
                        CommentListAdapter.this.listView.expandGroup(groupIndex);
                        if (parentComment.subComments.size() > 0) {
                            CommentListAdapter.this.listView.expandGroupAndLoad(groupIndex);
                        }
                    }
                    showCommentEditor(parentComment, false, true);
                } else if (itemId == 1) {
                    // Editing a reply passes reply = true, so the private checkbox is hidden.
                    showCommentEditor(selectedComment, true, selectedComment.isSubComment());
                } else if (itemId == 4) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("comment", selectedComment.text);
                    clipboard.setPrimaryClip(clip);
                } else if (itemId == 2) {
                    final Comment target = selectedComment;
                    // The delete call gets the comment's parentId and a flag of 1 when that id is
                    // positive (a reply) or 0 for a top-level comment. The local list changes only
                    // after the server succeeds.
                    ServerApi2.deleteComment(track, target, target.parentId, target.parentId > 0 ? 1 : 0, new ServerApi2.ObjectCallback() {
                        @Override
                        public void onObject(Object object, String error) {
                            if (error == null) {
                                removeComment(target);
                                refresh();
                                ToastHelper.showErrorToast(activity, activity.getString(R.string.message_succeed));
                            } else
                                ToastHelper.showSuccessToast(activity, error);
                        }
                    });
                } else if (itemId == 3) {
                    // Opens the report screen for the selected comment on this track.
                    FlagSongFragment flagSongFragment = FlagSongFragment.newInstance(selectedComment, track);
                    ActivityFragmentCarrier.openFragment(activity, flagSongFragment);
                }
            }
        });
    }

    /**
     * Routes a tap on the gift row. If the current mode's list has entries, it opens the donors
     * (passing the track) or the reward list; otherwise it falls back to onTrack.
     */
    void onGiftedClick() {
        if (isFanGifted()) {
            if (giftedFans.size() > 0) listener.onUser(track);
            else {
                listener.onTrack(track);
            }
        } else {
            if (giftedUsers.size() > 0) listener.onUsers(giftedUsers);
            else {
                listener.onTrack(track);
            }
        }
    }


    /**
     * Runs the follow or unfollow request for a profile row. doInBackground is empty, so the task
     * only runs onPreExecute and onPostExecute in order. The checkbox is swapped for a spinner,
     * then one request is sent, and the callback updates the item, restores the checkbox and
     * redraws.
     */
    public class CommentLikeTask extends AsyncTask<Void, Void, Void> {
        UserItem item;
        CheckBox likeBox;
        ProgressBar progressBar;
        boolean wasLiked = false;

        public CommentLikeTask(UserItem item) {
            this.item = item;
            this.likeBox = item.getCheckBox();
            this.progressBar = item.getProgressBar();
            // Captured when the task is built inside the click handler. A checkbox has already
            // toggled by the time its click listener runs, so this is the new checked state.
            wasLiked = likeBox.isChecked();
        }

        /**
         * Sends command 2 with a bare profile carrying only the target id. On success it posts a
         * ValueHolder(16) event, sets pending to the checked state and adds one follower; on error
         * or offline it sets pending to the opposite.
         */
        private void like(String userId) {
            if (NetworkUtils.isOnline(activity)) {
                UserProfile u = new UserProfile();
                // The id goes to a string and back through parseIntSafe before it reaches the
                // request.
                u.setId(AppHelper.parseIntSafe(userId));
                ServerApi2.sendPostObject(activity, AppConfig.getCurrentProfile(), 2,
                        u, new ServerApi2.ActionCallback2() {
                            @Override
                            public void onActionDone(SessionManager session, int command, BaseModel record, String error) {
                                if (error == null) {
                                    EventBus.getDefault().post(new ValueHolder(16));
                                    item.setPending(wasLiked);
                                    item.setFollowerCount(item.getFollowerCount() + 1);
                                } else {
                                    ToastHelper.showSuccessToast(activity, error);
                                    item.setPending(!wasLiked);
                                }
                                likeBox.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                refresh();
                            }
                        });
            } else {
                ToastHelper.showSuccessToast(activity, activity.getResources().getString(R.string.internet_offline));
                item.setPending(!wasLiked);
                likeBox.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                refresh();
            }
        }

        /**
         * Same as like but sends command 6 and subtracts one follower on success.
         */
        private void unlike(String userId) {
            if (NetworkUtils.isOnline(activity)) {
                UserProfile u = new UserProfile();
                u.setId(AppHelper.parseIntSafe(userId));
                ServerApi2.sendPostObject(activity, AppConfig.getCurrentProfile(), 6, u,
                        new ServerApi2.ActionCallback2() {
                            @Override
                            public void onActionDone(SessionManager session, int command, BaseModel record, String error) {
                                if (error == null) {
                                    EventBus.getDefault().post(new ValueHolder(16));
                                    item.setPending(wasLiked);
                                    item.setFollowerCount(item.getFollowerCount() - 1);
                                } else {
                                    ToastHelper.showSuccessToast(activity, error);
                                    item.setPending(!wasLiked);
                                }
                                likeBox.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                refresh();
                            }
                        });
            } else {
                ToastHelper.showSuccessToast(activity, activity.getResources().getString(R.string.internet_offline));
                item.setPending(!wasLiked);
                likeBox.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                refresh();
            }
        }

        /**
         * No background work; it only lets onPostExecute run after onPreExecute on the main
         * thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        /**
         * A checked box sends the like request and an unchecked box sends the unlike request.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (wasLiked) {
                like(String.valueOf(item.getUser().getId()));
            } else {
                unlike(String.valueOf(item.getUser().getId()));
            }
        }

        /**
         * Hides the checkbox behind the spinner until the request callback or the offline branch
         * restores it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            likeBox.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
