/*
 * Shows one special message as a banner with the sender's avatar, a text line, a background image
 * and, for some entry types, a second avatar, plus click handlers that open confirmation dialogs.
 * bindMessage stores the activity, the message and its entry in fields that every later handler
 * and dialog reads, so it must run before any click can be handled. Most user actions are reported
 * through ShowRequestManager with a numeric code before their dialog or activity opens. Closing
 * goes through onCloseClicked. VIP users get a confirm dialog that hides the view and sends a
 * settings update with showCmh false, and other users get an upgrade dialog.
 */
package com.tortefen.mykara.cmh;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.subscription.BuySubscriptionActivity;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import app.util.NetworkUtils;
import app.util.ViewUtils;

import v9.AppConfig;

import com.bumptech.glide.request.RequestOptions;

import app.util2.AppHelper;

import app.model2.ServerApi2;
import app.model2.ShowRequest;
import app.model2.ShowRequestManager;
import app.model2.UserProfile;
import app.model2.BaseModel;
import app.model2.Room;
import app.model2.Record;

import app.json.RoomEntryManager;

import app.callbacks.StatusCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

public class MSCMHView extends ConstraintLayout {
    /**
     * These three fields are set together by bindMessage and read by the click handlers and
     * dialogs, so they stay null until a message is bound.
     */
    ShowRequest cmhMessage;
    Activity activity;
    /**
     * The message's entry, whose class depends on entryType; it is checked with instanceof before
     * being used as a Record.
     */
    BaseModel payload;

    /**
     * Theme drawable from R.attr.ava_default, used as the placeholder and error image for both
     * avatars.
     */
    Drawable defaultAvatar;

    public MSCMHView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public MSCMHView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    void parseAttributes(AttributeSet attrs) {
    }

    void init(Context context, AttributeSet attrs) {
        // Inflating first attaches the layout's children to this view, so the findViewById calls
        // in bindCloseButton and bindMessage can find them.
        inflate(context, R.layout.cmh_view, this);

        // Parse extra attributes
        if (attrs != null) parseAttributes(attrs);

        // Reads the single attribute at index 0 from the current theme, and recycles the array
        // right after, as TypedArray requires.
        TypedArray array = context.obtainStyledAttributes(new int[]{R.attr.ava_default});
        defaultAvatar = array.getDrawable(0);
        array.recycle();

        bindCloseButton();
    }

    void bindCloseButton() {
        findViewById(R.id.btn_close_cmh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
    }

    void openRecording() {
        // Code 3 is reported even when payload is not a Record and nothing opens.
        ShowRequestManager.getInstance().reportRequest(activity, cmhMessage, 3);
        if (payload != null && payload instanceof Record) {
            PlayerActivity.startWithRecord(activity, (Record) payload, null);
            // This comes right after startActivity so the player slides in from the left instead
            // of using the default transition.
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    void onCloseClicked() {
        // The close is reported with code 10 before the user answers either dialog, so a cancelled
        // dialog is still reported.
        ShowRequestManager.getInstance().reportRequest(activity, cmhMessage, 10);

        // Gold member
        if (AppConfig.getCurrentProfile().isVipUser())
            showConfirmCloseDialog();
        else
            showUpgradeDialog();
    }

    /**
     * msg must be non-null because msg.entry is read first. mustOpen decides whether click
     * handlers are attached and whether the show is reported with code 0; without it the banner is
     * display-only. When msg.user is null the fields are set but no view is touched. new Handler()
     * binds to the calling thread's Looper, so this must run on a thread that has one.
     */
    public void bindMessage(final Activity activity, final ShowRequest msg, boolean mustOpen) {
        this.activity = activity;
        this.cmhMessage = msg;
        this.payload = msg.entry;

        if (msg.user == null) return;

        ImageView imgAvatarSender = findViewById(R.id.img_avatar_sender);
        ImageView imgAvatarReceiver = findViewById(R.id.img_avatar_receiver);
        ImageView imgFull = findViewById(R.id.img_bg_cmh_full);
        final TextView tvCmh = findViewById(R.id.tv_cmh);

        // Loads through the application context, so the request is not tied to the activity's
        // lifecycle. The avatarVersion signature changes the cache key, so a new avatar version is
        // fetched instead of the cached image.
        Glide.with(BaseApplication.getInstance())
                .load(cmhMessage.user.getAvatarThumb())
                .apply(new RequestOptions()
                        .placeholder(defaultAvatar)
                        .error(defaultAvatar)
                        .signature(new ObjectKey(cmhMessage.user.avatarVersion))
                        .circleCrop())
                .into(imgAvatarSender);

        // entryType 10 uses a fixed text and the first built-in style. It returns before the
        // custom background, the tint colors and the code-0 report below, so none of these apply
        // to it.
        if (msg.entryType == 10) {
            imgAvatarReceiver.setVisibility(View.GONE);
            tvCmh.setText(getContext().getString(R.string.send_best_wish_to_friend));

            if (mustOpen)
                tvCmh.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCreateCmhDialog(activity);
                    }
                });

            imgFull.setImageResource(R.drawable.bg_cmh_full_1);
            tvCmh.setTextColor(ContextCompat.getColor(getContext(), R.color.cmh_text_color_1));
            imgAvatarSender.setBackgroundResource(R.drawable.bg_sender_cmh_1);
            imgAvatarReceiver.setBackgroundResource(R.drawable.bg_receiver_cmh_1);

            // Selection is delayed 100 ms after the text is set; a marquee TextView scrolls only
            // while it is selected or focused.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    tvCmh.setSelected(true);
                }
            }, 100);

            return;
        }

        // Clicking the sender avatar passes openedByReceiver true, which showVisitProfileDialog
        // reports as code 2.
        if (mustOpen)
            imgAvatarSender.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVisitProfileDialog(cmhMessage.user, true);
                }
            });

        tvCmh.setText(cmhMessage.message);
        // Same delayed selection as in the entryType 10 branch.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                tvCmh.setSelected(true);
            }
        }, 100);

        // -1 means no built-in background, so backgroundSv is loaded instead, with bg_cmh_full_1
        // shown while loading and on error, and corners rounded by 4 dp.
        if (cmhMessage.getBackgroundResId() != -1) {
            imgFull.setImageResource(cmhMessage.getBackgroundResId());
        } else {
            Glide.with(BaseApplication.getInstance())
                    .load(cmhMessage.backgroundSv)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.bg_cmh_full_1)
                            .error(R.drawable.bg_cmh_full_1)
                            .centerCrop()
                            .transform(new RoundedCorners(ViewUtils.dpToPx(4))))
                    .into(imgFull);
        }

        // Tint color 0 colors the text and color 1 strokes both avatars, 3 dp for the sender and 2
        // dp for the receiver. With one color, e.g. [red], the text turns red and the avatars keep
        // the default bg_*_cmh_1 backgrounds; with none, the text keeps its current color.
        if (cmhMessage.getTintColors().size() > 0) {
            tvCmh.setTextColor(cmhMessage.getTintColors().get(0));
        }

        if (cmhMessage.getTintColors().size() >= 2) {
            int avatarStroke = cmhMessage.getTintColors().get(1);
            GradientDrawable senderAvatarBackground = new GradientDrawable();
            senderAvatarBackground.setShape(GradientDrawable.OVAL);
            senderAvatarBackground.setStroke(ViewUtils.dpToPx(3), avatarStroke);
            imgAvatarSender.setBackground(senderAvatarBackground);

            GradientDrawable receiverAvatarBackground = new GradientDrawable();
            receiverAvatarBackground.setShape(GradientDrawable.OVAL);
            receiverAvatarBackground.setStroke(ViewUtils.dpToPx(2), avatarStroke);
            imgAvatarReceiver.setBackground(receiverAvatarBackground);
        } else {
            imgAvatarSender.setBackgroundResource(R.drawable.bg_sender_cmh_1);
            imgAvatarReceiver.setBackgroundResource(R.drawable.bg_receiver_cmh_1);
        }

        // Only interactive banners are reported as shown.
        if (mustOpen) {
            ShowRequestManager.getInstance().reportRequest(activity, msg, 0);

        }


        // entryType fixes the class of entry: 1 is UserProfile, 2 is Record and 3 is Room. A
        // mismatch throws ClassCastException. Any other type leaves the receiver avatar's
        // visibility and the text's click handler unchanged.
        switch (cmhMessage.entryType) {
            // Type 0 has no receiver, so a text click offers to create a message, as with type 10.
            case 0:
                imgAvatarReceiver.setVisibility(View.GONE);
                if (mustOpen)
                    tvCmh.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCreateCmhDialog(activity);
                        }
                    });
                break;
            case 1:
                final UserProfile friend = (UserProfile) cmhMessage.entry;
                Glide.with(BaseApplication.getInstance())
                        .load(friend.getAvatarThumb())
                        .apply(new RequestOptions()
                                .placeholder(defaultAvatar)
                                .error(defaultAvatar)
                                .signature(new ObjectKey(friend.avatarVersion))
                                .circleCrop())
                        .into(imgAvatarReceiver);

                // The receiver avatar is shown for type 1 whether or not mustOpen is set. mustOpen
                // adds a receiver click that reports code 3 and a text click that offers to create
                // a message.
                imgAvatarReceiver.setVisibility(View.VISIBLE);

                if (mustOpen) {
                    imgAvatarReceiver.setVisibility(View.VISIBLE);
                    imgAvatarReceiver.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showVisitProfileDialog((UserProfile) cmhMessage.entry, false);
                        }
                    });

                    tvCmh.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showCreateCmhDialog(activity);
                        }
                    });
                }
                break;
            case 2:
                // The cast only checks the entry's class; the dialog reads the same object back
                // through payload.
                final Record performance = (Record) cmhMessage.entry;
                imgAvatarReceiver.setVisibility(View.GONE);

                if (mustOpen)
                    tvCmh.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showListenRecordDialog();
                        }
                    });
                break;
            case 3:
                final Room room = (Room) cmhMessage.entry;
                imgAvatarReceiver.setVisibility(View.GONE);
                if (mustOpen)
                    tvCmh.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showJoinRoomDialog((Room) cmhMessage.entry);
                        }
                    });
                break;
        }
    }


    /**
     * The passed activity receives the code-1 report, while CreateCMHActivity starts from the
     * activity field; bindMessage passes the same activity to both.
     */
    void showCreateCmhDialog(final Activity activity) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setMessage(R.string.dialog_create_cmh);
        alertBuilder.setNegativeButton(R.string.cancel, null);
        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ShowRequestManager.getInstance().reportRequest(activity, cmhMessage, 1);
                MSCMHView.this.activity.startActivity(new Intent(MSCMHView.this.activity, CreateCMHActivity.class));
            }
        });
        alertBuilder.create().show();
    }

    /**
     * Reads cmhMessage.user, which bindMessage has already checked for null before attaching this
     * handler.
     */
    void showJoinRoomDialog(final Room room) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setMessage(String.format(getContext().getString(R.string.dialog_join_room_title), room.name, cmhMessage.user.username));
        alertBuilder.setNegativeButton(R.string.cancel, null);
        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                joinRoom(room);
            }
        });
        alertBuilder.create().show();
    }

    /**
     * Nothing is shown unless payload is a Record.
     */
    void showListenRecordDialog() {
        if (payload == null)
            return;
        if (payload instanceof Record) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
            alertBuilder.setMessage(String.format(getContext().getString(R.string.dialog_listen_record_title), ((Record) payload).name, cmhMessage.user.username));
            alertBuilder.setNegativeButton(R.string.cancel, null);
            alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openRecording();
                }
            });
            alertBuilder.create().show();
        }
    }

    /**
     * openedByReceiver true reports code 2 and false reports code 3. The report comes before the
     * null check, so a null profile is still reported but shows no dialog.
     */
    void showVisitProfileDialog(final UserProfile profile, boolean openedByReceiver) {
        if (openedByReceiver) ShowRequestManager.getInstance().reportRequest(activity, cmhMessage, 2);
        else ShowRequestManager.getInstance().reportRequest(activity, cmhMessage, 3);


        if (profile == null)
            return;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        // An empty or null username gives an empty message instead of a formatted title with a
        // blank name.
        alertBuilder.setMessage(AppHelper.isEmptyOrNull(profile.username) ? "" : String.format(activity.getString(R.string.dialog_visit_profile_title), profile.username));
        alertBuilder.setNegativeButton(R.string.cancel, null);
        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ActivityFragmentCarrier.openUserProfile(activity, profile);
            }
        });
        alertBuilder.create().show();
    }

    void showConfirmCloseDialog() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(R.string.confirm);
        alertBuilder.setMessage(R.string.dialog_close_cmh_mess);
        alertBuilder.setNegativeButton(R.string.cancel2, null);
        alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                closeCmh();
            }
        });

        alertBuilder.create().show();
    }

    void showUpgradeDialog() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(R.string.upgrade_golden_member);
        alertBuilder.setMessage(R.string.upgrade_golden_member_close_cmh_des);
        alertBuilder.setNegativeButton(R.string.cancel, null);
        // Only opens the subscription screen; the banner stays visible and closeCmh is not called.
        alertBuilder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(activity, BuySubscriptionActivity.class);
                activity.startActivity(intent);
            }
        });

        alertBuilder.create().show();
    }

    /**
     * RoomEntryManager performs the join, and the status it reports back is ignored here.
     */
    void joinRoom(Room room) {
        RoomEntryManager.getInstance().joinRoom(room, activity, new StatusCallback() {
            @Override
            public void onStatus(int status, String message) {

            }
        });
    }


    /**
     * The view is hidden first, so it disappears even when offline, and in that case no update is
     * sent.
     */
    void closeCmh() {
        // Hide layout
        setVisibility(View.GONE);

        if (!NetworkUtils.isNetworkAvailable(activity))
            return;

        // Sends a fresh profile that carries only these settings. pushJoinRoom and
        // showSpecialMessage are copied from the current profile so they go out unchanged, and the
        // server result is ignored.
        final UserProfile updatedProfile = new UserProfile();
        updatedProfile.pushJoinRoom = AppConfig.getCurrentProfile().user.pushJoinRoom;
        updatedProfile.showSpecialMessage = AppConfig.getCurrentProfile().user.showSpecialMessage;
        updatedProfile.showCmh = false;

        ServerApi2.updateSettings(activity, updatedProfile, new ServerApi2.StatusCallback() {
            @Override
            public void onResult(int status, String message) {
            }
        });
    }
}
