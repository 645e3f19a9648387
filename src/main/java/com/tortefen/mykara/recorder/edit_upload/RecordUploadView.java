/*
 * Runs the screen where a finished recording gets its title, caption, thumbnail and privacy, is
 * encoded and uploaded, and can then be shared. Submitting fills the pendingPhases queue with
 * buildPhases and calls advancePhase, which takes the first phase number and hands it to runPhase.
 * Each phase finishes asynchronously by calling advancePhase again, and an empty queue shows the
 * done state. Phase 1 encodes audio, 2 renders the selfie video, 3 sizes files and creates the
 * server record, 4 to 11 upload files and send their urls, and 12 syncs the form. A failure opens
 * a retry-or-discard dialog for currentPhase.
 */
package com.tortefen.mykara.recorder.edit_upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.tortefen.karacore.BridgeToSuperpowered;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.PullAndLoadListview;
import com.tortefen.mykara.findfriend.ActivityInviteFriend;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.views.InviteFriendsForDuetView;
import com.tortefen.mykara.recorder.views.RecorderPanel;
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

import app.audio2.AacEncoder;
import app.storage.MediaCache;
import v9.AppConfig;
import app.util2.AppHelper;
import app.util2.FileUtils;
import app.util2.HttpResponse;
import app.util2.HttpTransfer;
import com.dd.plist.NSNumber;
import app.system.AppUtils;
import app.duet.DuetInfo;
import app.event.ValueHolder;
import app.friends.AccountsCallback;
import app.util.KeyboardUtils;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.json.SafeJsonObject;
import audio.LatencyManager;
import app.model2.BaseModel;
import app.model2.EffectInfo;
import app.model2.Gift;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import app.model.RecordItem;
import app.callback.SongCallback;
import app.config.StoragePaths;
import app.comment.CommentTracker;
import app.net.DeleteCallback;
import app.net.S3Uploader;
import app.net.UploadHelper;
import app.net.UploadListener;
import app.volume.VideoInfo;
import app.volume.VideoProcessor;
import app.ui.common.CircleProgressView;
import app.ui.common.DialogHelper;

import java.io.File;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

/**
 * A full-screen RecorderPanel that is also the click listener for the Facebook, gift and
 * share-more buttons. Those buttons only act once uploadDone is set; before that they show a
 * notice toast.
 */
public class RecordUploadView extends RecorderPanel implements View.OnClickListener {

    /**
     * Assigned by shareLinkOnFacebook and null until a Facebook share has been opened.
     * handleActivityResult forwards every result that is not a picked thumbnail to it.
     */
    private CallbackManager facebookCallbackManager;
    /**
     * Static and reassigned by each constructed view, so the most recently built view's activity
     * is the one shareLinkOnFacebook casts to Activity. shareViaIntent and showDoneState also read
     * strings through it.
     */
    private static Context appContext;
    /**
     * Container that title and caption are read from. It is the whole edit form in the normal
     * layout and the record_property section in the duet layout, so edtNameRecord or
     * edtNameRecord1 must be looked up inside it.
     */
    View formView;
    CircleProgressView progressView;
    VideoProcessor videoProcessor;
    /**
     * selfieRetryCount counts selfie render errors over this view's lifetime and is never reset.
     * selfieFileSize is measured in phase 3 and audioFileSize when encoding finishes; phases 8 and
     * 4 compare them with the remote file size.
     */
    int selfieRetryCount = 0, selfieFileSize, audioFileSize;
    RecordUploaderActivity uploaderActivity;
    private ImageView recordThumbView;
    private Uri thumbnailUri;
    Record recording;
    /**
     * Local working files in RecordItem fields: title is the current PCM file during phase 1, path
     * the selfie video, subtitle the record thumbnail, description the selfie thumbnail, and level
     * the selfie start time from the render.
     */
    RecordItem recordFiles;
    /**
     * cancelled is set only by cancelUpload. It makes runPhase, saveRecordToServer and every
     * upload and sync step return at entry, and S3 progress callbacks cancel their transfer when
     * they see it.
     */
    boolean encodeStarted, cancelled;
    /**
     * Friends picked in the duet form, read on submit. When non-empty, submitRecord first asks for
     * a message and syncRecordInfo posts the invitation.
     */
    Vector<UserProfile> selectedFriends;
    /**
     * Phase numbers still to run. buildPhases fills it and advancePhase consumes it from the
     * front. Phase 3 may append 10 and 11 at the end, behind whatever is already queued, including
     * 12.
     */
    Vector<Integer> pendingPhases = new Vector<Integer>();
    /**
     * Encoded audio file from onEncodeFinished. Phase 3 adds its size to totalBytes, phase 4
     * uploads it, and after a matching size check it is moved into MediaCache under the remote
     * url.
     */
    String audioPath;
    /**
     * Remote url of the record thumbnail, set by phase 6 and sent to the server by phase 7.
     */
    String recordThumbUrl;
    /**
     * Encoder of the latest phase 1 run, replaced on each rerun. cancelUpload stops it when
     * cancelling before phase 3.
     */
    AacEncoder encoder;
    /**
     * Set once phase 1 has prepared the PCM file, so a rerun of phase 1 only encodes it again.
     */
    boolean pcmReady;
    /**
     * Channel count from the WAV header, saved in the first phase 1 run so a rerun can configure
     * the encoder without reading the header again.
     */
    int pcmChannels;
    /**
     * Privacy choice from the public and private rows. readFormInput maps true to
     * Record.defaultSecurityLevel and false to Record.publicSecurityLevel.
     */
    boolean isPublic = false;
    private ImageView privateIcon;
    private ImageView publicIcon;
    String duetMessage;
    /**
     * Set when the phase queue runs empty and cleared by every runPhase call. It gates the share
     * buttons in onClick and lets Back through in consumesBack.
     */
    private boolean uploadDone = false;
    /**
     * Byte counters for the overall bar. Phase 3 sums totalBytes from the audio, record thumbnail
     * and selfie video, and the selfie thumbnail is added when it exists. phaseStartBytes is where
     * the running upload began, and uploadedBytes is that offset plus the bytes sent so far.
     */
    int totalBytes, uploadedBytes, phaseStartBytes;
    /**
     * currentPhase is the phase running now, or 0 while the form is edited. It picks the options
     * menu, decides how cancelUpload cleans up, and is what a retry reruns. selfieStage tells the
     * VideoProcessor listener which pass its callbacks belong to.
     */
    int currentPhase, selfieStage;

    /**
     * Answer from confirmPublicRecord. A null errorMessage means the server update succeeded.
     * silent is true when the user pressed the negative button, and the callers here then do
     * nothing.
     */
    public interface ShareCallback {
        void onResult(Record record, String errorMessage, boolean silent);
    }

    /**
     * Builds the form for the record: the duet layout when recording.isTypeOne(), the normal
     * layout otherwise. It adds the circular progress view in a frame sized to the full screen
     * width and half its height. It then wires the submit, thumbnail and share clicks, with
     * progress and share sections hidden until submit and encoding reveal them.
     */
    public RecordUploadView(RecordUploaderActivity activity, RecordItem recordItem) {
        super(activity);
        this.uploaderActivity = activity;

        appContext = activity;
        this.recordFiles = recordItem;
        recording = recordItem.record;

        this.cancelled = false;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        try {
            activity.getLayoutInflater().inflate(R.layout.view_upload_record, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Inflates the form into this view, so findViewById here and in the layout setup methods
        // searches the inflated form.
        activity.getLayoutInflater().inflate(R.layout.view_upload_record, this);
        // Makes the panel consume touches, so taps do not fall through to views behind it.
        setClickable(true);

        if (recording.isTypeOne()) {
            setupDuetLayout();
        } else {
            setupNormalLayout();
        }

        progressView = new CircleProgressView(activity, 0xfffc9604);
        progressView.setProgress(0.0f, getResources().getString(R.string.uploader_encoding));
        RelativeLayout progressFrame = (RelativeLayout) findViewById(R.id.frame_progress);
        progressFrame.setLayoutParams(new FrameLayout.LayoutParams(AppUtils.getScreenWidth(activity), AppUtils.getScreenHeight(activity) / 2));
        progressFrame.addView(progressView);

        // Phase 0 marks the editing state; getOptionMenuResourceID and consumesBack both branch on
        // it.
        currentPhase = 0;
        findViewById(R.id.frame_progress).setVisibility(View.INVISIBLE);
        // The share row is made visible by onEncodeFinished unless recording.type6 is 1.
        findViewById(R.id.share_layout).setVisibility(View.INVISIBLE);
        RelativeLayout fbShareLayout = (RelativeLayout) findViewById(R.id.facebook_share_layout);
        fbShareLayout.setOnClickListener(this);

        ImageView imgGift = (ImageView) findViewById(R.id.imgGift);
        imgGift.setOnClickListener(this);

        ImageView btnShareMore = (ImageView) findViewById(R.id.imgShareMore);
        btnShareMore.setOnClickListener(this);

        // Submit runs validation and, if it passes, starts the phase queue through submitRecord.
        Button submitButton = (Button) findViewById(R.id.button_upload_record);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordUploadView.this.submitRecord();
            }
        });

        recordThumbView = (ImageView) findViewById(R.id.recordThumbImage);
        // The inflated layout may lack the thumbnail image. The thumbnail section only opens the
        // picker when the image exists.
        if (recordThumbView != null) {
            findViewById(R.id.recordThumbSection).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.hideKeyboard(uploaderActivity, null);
                    showThumbPicker();
                }
            });
        }
    }

    /**
     * Shares the record's link through the Facebook share dialog, only when online and when the
     * dialog can show link content; otherwise nothing happens. A record whose isPublic() is true
     * first goes through confirmPublicRecord, and the link is shared only if the resulting server
     * update succeeds. A failed update restores the security level and shows the error in a toast.
     * Offline, only a toast is shown.
     */
    private void shareToFacebook(final Record record, final Activity activity, final SongCallback callback) {
        if (NetworkUtils.isOnline(activity)) {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                if (record.isPublic()) {
                    ShareCallback cb = new ShareCallback() {
                        @Override
                        public void onResult(Record sharedRecord, String errorMessage, boolean strange) {
                            if (!strange) {
                                if (errorMessage == null) {
                                    // The callback is optional; onClick passes null.
                                    if (callback != null)
                                        callback.onRecordPublished(record);
                                    shareLinkOnFacebook(record);
                                } else {
                                    // Puts back the publicSecurityLevel value that
                                    // confirmPublicRecord replaced before the update failed.
                                    record.security = Record.publicSecurityLevel;
                                    ToastHelper.showSuccessToast(activity, errorMessage);
                                }
                            }
                        }
                    };
                    confirmPublicRecord(record, activity, cb);
                } else
                    shareLinkOnFacebook(record);
            }
        } else {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.internet_offline));
        }
    }

    /**
     * Sends two requests whose results are ignored: sendPost for the record with 1, then
     * scrapeFacebookId on the record's social share url. shareLinkOnFacebook calls it after a
     * successful share.
     */
    public static void publishRecord(Activity activity, final Record record) {
        ServerApi2.sendPost(activity, record, 1, new ServerApi2.ItemCallback2() {
            @Override
            public void onPostSent(Record record, int statusCode, String errorMessage) {
            }
        });
        final String linkUrl = AppConfig.buildSocialShareUrl(record, null);

        ServerApi2.scrapeFacebookId(linkUrl, new ServerApi2.ObjectCallback() {
            @Override
            public void onObject(Object response, String errorMessage) {
            }
        });
    }

    static void showShareError(Record record, String errorMessage) {
    }

    /**
     * Sets record.security to defaultSecurityLevel before asking. The positive button therefore
     * sends the record with that level through updateRecord and reports the server's answer with
     * silent false. The negative button restores publicSecurityLevel and reports silent true with
     * no error. The dialog is not cancelable, so it closes only through one of its two buttons.
     */
    static void confirmPublicRecord(final Record record, final Activity activity, final ShareCallback cb) {
        record.security = Record.defaultSecurityLevel;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.confirm_public_record));
        // The negative answer touches no server state, only the local field.
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                record.security = Record.publicSecurityLevel;
                cb.onResult(record, null, true);
            }
        });
        // The positive button's result arrives later, from the updateRecord callback, not when the
        // button is pressed.
        builder.setPositiveButton(activity.getString(R.string.public_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ServerApi2.updateRecord(activity, record, record, new ServerApi2.ItemCallback() {
                    @Override
                    public void onItem(Record record, String errorMessage) {
                        cb.onResult(record, errorMessage, false);
                    }
                });
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    void setupChooseFriendsForDuet(final PullAndLoadListview userList) {
    }

    /**
     * Applies margins only when the view's layout params support them. Other params are left as
     * they are and no layout is requested.
     */
    public static void setViewMargins(View view, int start, int top, int end, int bottom) {
        if ((view.getLayoutParams()) instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(start, top, end, bottom);
            view.requestLayout();
        }
    }

    /**
     * Switches to the finished state on the UI thread: the action bar's back, left and right
     * buttons and the progress frame are hidden, and the done layout and Done label are shown.
     * Both Done controls delete the selfie through discardRecord and finish the activity. The
     * local record thumbnail file is deleted at the end.
     */
    private void showDoneState() {
        ImageView btnBack = (ImageView) uploaderActivity.getActionBarFrame().findViewById(R.id.actionbar_back);
        ImageView btnLeft = (ImageView) uploaderActivity.getActionBarFrame().findViewById(R.id.actionbar_left);
        TextView btnDone = (TextView) uploaderActivity.getActionBarFrame().findViewById(R.id.done_tvt);
        FrameLayout titleFrame = (FrameLayout) uploaderActivity.getActionBarFrame().findViewById(R.id.playercontrol_title_frame);

        TextView titleTf = (TextView) findViewById(R.id.share_title_tv);
        ImageButton doneActionFooter = (ImageButton) findViewById(R.id.done_action);

        // Action bar controls live in the activity's frame, not in this view, so they are looked
        // up through uploaderActivity.
        uploaderActivity.getRightButton().setVisibility(View.GONE);
        uploaderActivity.getBackButton().setVisibility(View.GONE);
        findViewById(R.id.frame_progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.done_layout).setVisibility(View.VISIBLE);
        btnDone.setVisibility(View.VISIBLE);
        btnLeft.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                discardRecord();
                uploaderActivity.finish();
            }
        };
        // The action bar Done label and the footer done button share one listener.
        btnDone.setOnClickListener(listener);
        doneActionFooter.setOnClickListener(listener);
        // The same dimension is used for start and end margins, with zero top and bottom.
        setViewMargins(titleFrame, (int) uploaderActivity.getResources().getDimension(R.dimen.playercontrol_title_frame_padding_end_upload_done), 0, (int) uploaderActivity.getResources().getDimension(R.dimen.playercontrol_title_frame_padding_end_upload_done), 0);
        titleTf.setText(appContext.getResources().getString(R.string.share_record_with));

        // recordFiles.subtitle is the picked thumbnail file; phase 6, when queued, has uploaded it
        // by now.
        String thumb = recordFiles.subtitle;
        if (thumb != null)
            FileUtils.deleteFile(thumb);
    }

    /**
     * Bottom sheet offering camera, library or cancel. Camera and library both open
     * ImagePickerActivity in crop mode at a 4:3 aspect with a 750×562 output, under request code
     * 1. The camera row passes picker type 2 and the library row 1. The launch is posted 100 ms
     * later while the sheet is dismissed right away.
     */
    private void showThumbPicker() {
        ViewHolder builder = new ViewHolder(R.layout.menu_take_photo_gift);
        final DialogPlus menu = DialogPlus.newDialog(uploaderActivity).setContentHolder(builder).setGravity(Gravity.BOTTOM).setCancelable(false).create();

        View btnCamera = menu.findViewById(R.id.lnFromCamera);
        btnCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Handler is bound to the UI thread that runs onClick, so the delayed launch
                // runs there after the sheet has gone.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(uploaderActivity, ImagePickerActivity.class);
                        intent.putExtra("EXTRA_TYPE_PICKER", 2);
                        intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
                        // 750 × 3 / 4 = 562.5, so the 562 output height is the 4:3 height of a 750
                        // width rounded down.
                        intent.putExtra("aspectX", 4);
                        intent.putExtra("aspectY", 3);
                        intent.putExtra("outputX", 750);
                        intent.putExtra("outputY", 562);

                        // Request code 1 is the one handleActivityResult treats as a picked
                        // thumbnail.
                        uploaderActivity.startActivityForResult(intent, 1);
                    }
                }, 100);
                menu.dismiss();
            }
        });

        View btnFromLib = menu.findViewById(R.id.lnFromLib);
        btnFromLib.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(uploaderActivity, ImagePickerActivity.class);
                        intent.putExtra("EXTRA_TYPE_PICKER", 1);
                        intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
                        intent.putExtra("aspectX", 4);
                        intent.putExtra("aspectY", 3);
                        intent.putExtra("outputX", 750);
                        intent.putExtra("outputY", 562);

                        uploaderActivity.startActivityForResult(intent, 1);
                    }
                }, 100);
                menu.dismiss();
            }
        });

        View cancelview = menu.findViewById(R.id.lnCancel);
        cancelview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.dismiss();
            }
        });

        menu.show();
    }

    /**
     * Opens the Facebook share dialog with the record's social share url. A success shows a toast
     * and calls publishRecord, an error goes to showShareError, and a cancel does nothing.
     */
    private void shareLinkOnFacebook(final Record record) {
        CallbackManager shareCallbackManager = CallbackManager.Factory.create();
        // Casts the static appContext, so it must hold the activity of a constructed view.
        ShareDialog shareDialog = new ShareDialog((Activity) appContext);

        String facebookLink = AppConfig.buildSocialShareUrl(record, null);
        Log.d("====share", "" + facebookLink);
        ShareLinkContent sharePhotoContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(facebookLink))
                .build();

        // Kept in the field so handleActivityResult can forward the share dialog's activity
        // result, which is what triggers the callbacks below.
        facebookCallbackManager = shareCallbackManager;

        shareDialog.registerCallback(facebookCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                ToastHelper.showErrorToast(uploaderActivity, uploaderActivity.getResources().getString(R.string.message_succeed));

                publishRecord(uploaderActivity, record);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                showShareError(record, error.getMessage());
            }
        });

        shareDialog.show(sharePhotoContent);
    }

    /**
     * Progress at the start of the current upload. Through calcProgress(0) it also resets
     * uploadedBytes to phaseStartBytes, dropping bytes counted by an aborted transfer.
     */
    float getUploadProgress() {
        return calcProgress(0);
    }

    public boolean isFinished() {
        return uploadDone;
    }

    /**
     * Shares the record's url as plain text through the system chooser. The confirmation flow for
     * a record where isPublic() is true matches shareToFacebook's. After confirmation, the link is
     * built from the record returned by the server update.
     */
    void shareViaIntent(final Record record, final Activity activity) {
        if (NetworkUtils.isOnline(activity)) {
            if (record.isPublic()) {
                ShareCallback cb = new ShareCallback() {
                    @Override
                    public void onResult(Record sharedRecord, String errorMessage, boolean strange) {
                        if (!strange) {
                            if (errorMessage == null) {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.buildSocialShareUrl(sharedRecord, null));
                                shareIntent.setType("text/plain");
                                activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share_more)));
                            } else {
                                sharedRecord.security = Record.publicSecurityLevel;
                                ToastHelper.showSuccessToast(activity, errorMessage);
                            }
                        }
                    }
                };
                confirmPublicRecord(record, activity, cb);
            } else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.buildSocialShareUrl(record, null));
                shareIntent.setType("text/plain");
                activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share_more)));
            }
        } else {
            ToastHelper.showSuccessToast((Activity) appContext, appContext.getString(R.string.internet_offline));
        }
    }

    /**
     * Request 1 with RESULT_OK carries a cropped thumbnail from showThumbPicker. Anything else,
     * including a cancelled request 1, is forwarded to the Facebook callback manager once a share
     * has created one.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // PickerResult reads the cropped image path out of the returned intent.
            ImagePickerActivity.PickerResult r = new ImagePickerActivity.PickerResult(data);

            String croppedImagePath = r.getCroppedImagePath();

            setRecordThumbnail(croppedImagePath);

        } else if (facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Takes the next phase and runs it. With the queue empty, it sets uploadDone and posts the
     * completion to this view's handler. Phases call this from their completion callbacks, so the
     * done branch goes through the handler before touching views.
     */
    void advancePhase() {
        System.out.println("OnPhaseDone");

        // firstElement followed by removeElementAt(0) uses the Vector as a FIFO queue: with [1, 3,
        // 4, 5, 12] the first call runs phase 1 and leaves [3, 4, 5, 12].
        if (pendingPhases.size() > 0) {
            currentPhase = pendingPhases.firstElement();
            pendingPhases.removeElementAt(0);

            runPhase(currentPhase);
        } else {
            uploadDone = true;
            // Completion is marked before the post and again inside it, so isFinished and the
            // share buttons report done even before the runnable runs.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // ValueHolder code 2 carries the uploaded record on EventBus; saveDraft
                        // posts code 1 with a deleted record.
                        EventBus.getDefault().post(new ValueHolder(2, recording));
                        uploadDone = true;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Runs even when posting the event throws, because the try only wraps the
                    // post.
                    showDoneState();
                }
            });
        }
    }

    /**
     * Sets uploadedBytes to phaseStartBytes plus the bytes sent in the running transfer and
     * returns that over totalBytes. For example, a total of 1,000,000 with a start of 600,000 and
     * 150,000 sent gives 0.75. The division is done in double, so a totalBytes of 0 yields
     * Infinity or NaN instead of throwing.
     */
    float calcProgress(long progressInPhase) {
        uploadedBytes = phaseStartBytes + (int) progressInPhase;
        float progress = (float) ((double) uploadedBytes / (double) totalBytes);
        return progress;
    }

    /**
     * Phase 1. Turns the recorded PCM into the file the encoder compresses, then starts AAC
     * encoding asynchronously. Completion arrives through EncodeProgressListener and
     * onEncodeFinished, which advances the queue. After each step that succeeds, recordFiles.title
     * is repointed to the new file and the replaced file is deleted.
     */
    void runAudioEncoding() throws Throwable {
        uploaderActivity.hideKeyboard();
        currentPhase = 1;
        System.gc();

        String encodingMessage = getResources().getString(R.string.uploader_encoding);

        // An earlier run of this phase prepared the audio and moved it into the encoder's pcm.dat,
        // which a failed encode keeps. It is moved aside before the new encoder empties pcm.dat,
        // and is only encoded again.
        if (pcmReady) {
            recordFiles.title = PlayerActivity.getDataPathPrimary() + "/pcm1.dat";
            new File(PlayerActivity.getDataPathPrimary(), "pcm.dat").renameTo(new File(recordFiles.title));
        }
        // A fresh encoder for every run. Its progress, success and error reach this view on the UI
        // thread through EncodeProgressListener, with the encoding label.
        encoder = new AacEncoder(new EncodeProgressListener(this, encodingMessage));

        // Re-encode path: it configures the encoder with the channel count saved in the first run
        // and skips all effect, merge and resample work below.
        if (pcmReady) {
            encoder.configure(44100, pcmChannels);
            encoder.renamePcm(recordFiles.title);
            encoder.startAsync();
            return;
        }

        // The vocal volume is taken out of editEffect and passed to the PCM processing below,
        // mergePcms or resampleRawPCM. editEffect is rebuilt with volume 0, and buildPath gets
        // true when the recording is not isSinger().
        DuetInfo recordingEffect = new DuetInfo(recording.editEffect);
        float vocalVolume = recordingEffect.volume;
        recordingEffect.volume = 0.0f;
        recording.editEffect = recordingEffect.buildPath(!recording.isSinger());

        // isTypeTwo recordings are mixed with the second track in recording.fallbackUrl. Every
        // other type only resamples the recorded file and optionally applies its volume.
        if (recording.isTypeTwo()) {
            // readWavInfo fills this array from the file header. info[1] is handed to the audio
            // core calls, and info[2] becomes pcmChannels and the encoder's second configure
            // argument.
            int[] info = new int[]{0, 0, 0, 0};

            boolean valid = AppUtils.readWavInfo(recordFiles.title, info);
            if (valid) {
                // A recording volume of 0 counts as unset and is mixed at 1.0.
                if (recording.volume == 0.0f) {
                    recording.volume = 1.0f;
                }

                // Output path of the merge; resetFileIn is applied to pcm2.dat before any
                // processing writes it.
                String output = PlayerActivity.getDataPathSecondary() + "/pcm2.dat";
                FileUtils.resetFileIn(PlayerActivity.getDataPathSecondary(), "pcm2.dat");

                DuetInfo recordingInfo;
                boolean soundcard;
                final DuetInfo info1 = new DuetInfo(recording.masterEffect);
                // The master effect's volume goes into the merge as the key volume for the second
                // track.
                float keyVolume = info1.volume;

                // For isSinger, the master effect's fx 3, 0 and 2 settings are rendered into the
                // recording by the audio core, writing tmp.raw. The stored edit effect then has
                // those fx off, muted true and the soundcard flag set.
                if (recording.isSinger()) {
                    BridgeToSuperpowered recorderAdapter = BridgeToSuperpowered.getInstance();
                    recorderAdapter.createKaraokeCore(info[1]);
                    recorderAdapter.onFxEnable(3, info1.fx3Enabled);
                    recorderAdapter.onFxValue(3, 0, info1.fx3Param0);
                    recorderAdapter.onFxValue(3, 1, info1.fx3Param1);

                    recorderAdapter.onFxEnable(0, info1.fx0Enabled);
                    recorderAdapter.onFxValue(0, 2, info1.fx0Param2);
                    recorderAdapter.onFxValue(0, 0, info1.fx0Param0);
                    recorderAdapter.onFxValue(0, 1, info1.fx0Param1);

                    recorderAdapter.onFxEnable(2, info1.fx2Enabled);
                    recorderAdapter.onFxValue(2, 0, info1.fx2Param0);
                    recorderAdapter.onFxValue(2, 1, info1.fx2Param1);
                    recorderAdapter.onFxValue(2, 2, info1.fx2Param2);

                    // tmp.raw is deleted first, so the fileExists check below only passes for
                    // output written by this call.
                    String rawSoundCardPath = StoragePaths.mykaraDir + "/tmp.raw";
                    FileUtils.deleteFile(rawSoundCardPath);

                    boolean success = BridgeToSuperpowered.getInstance().applyEffect(recordFiles.title, rawSoundCardPath, info[1]);
                    // The core is destroyed right after this render; each branch that needs it
                    // creates its own.
                    recorderAdapter.destroyKaraokeCore();

                    if (success && FileUtils.fileExists(rawSoundCardPath)) {
                        FileUtils.deleteFile(recordFiles.title);
                        recordFiles.title = rawSoundCardPath;
                    }
                    recordingInfo = new DuetInfo(recording.editEffect);
                    recordingInfo.fx3Enabled = false;
                    recordingInfo.fx2Enabled = false;
                    recordingInfo.fx0Enabled = false;
                    recordingInfo.muted = true;
                    soundcard = true;

                } else if (recording.isSoundcardTag() || recording.isSoundcardEdit()) {
                    // Soundcard recordings render the edit effect's fx 0 and 2, with fx 3
                    // disabled, only when either is enabled. The recording is processed for
                    // isSoundcardTag, and the fallbackUrl track when
                    // AppConfig.isSoundcardEnabled(). Each file is replaced only after a
                    // successful render.
                    recordingInfo = new DuetInfo(recording.editEffect);

                    if (recordingInfo.fx0Enabled || recordingInfo.fx2Enabled) {
                        BridgeToSuperpowered recorderAdapter = BridgeToSuperpowered.getInstance();
                        recorderAdapter.createKaraokeCore(info[1]);
                        recorderAdapter.onFxEnable(0, recordingInfo.fx0Enabled);
                        recorderAdapter.onFxValue(0, 2, recordingInfo.fx0Param2);
                        recorderAdapter.onFxValue(0, 0, recordingInfo.fx0Param0);
                        recorderAdapter.onFxValue(0, 1, recordingInfo.fx0Param1);

                        recorderAdapter.onFxEnable(2, recordingInfo.fx2Enabled);
                        recorderAdapter.onFxValue(2, 0, recordingInfo.fx2Param0);
                        recorderAdapter.onFxValue(2, 1, recordingInfo.fx2Param1);
                        recorderAdapter.onFxValue(2, 2, recordingInfo.fx2Param2);
                        recorderAdapter.onFxEnable(3, false);

                        if (recording.isSoundcardTag()) {
                            String rawSoundCardPath = StoragePaths.mykaraDir + "/tmp.raw";
                            FileUtils.deleteFile(rawSoundCardPath);
                            boolean success = BridgeToSuperpowered.getInstance().applyEffect(recordFiles.title, rawSoundCardPath, info[1]);
                            if (success && FileUtils.fileExists(rawSoundCardPath)) {
                                FileUtils.deleteFile(recordFiles.title);
                                recordFiles.title = rawSoundCardPath;
                            }
                        }
                        if (AppConfig.isSoundcardEnabled()) {
                            String rawSoundCardPath = StoragePaths.mykaraDir + "/tmp.raw";
                            FileUtils.deleteFile(rawSoundCardPath);
                            boolean success1 = BridgeToSuperpowered.getInstance().applyEffect(recording.fallbackUrl, rawSoundCardPath, info[1]);
                            if (success1 && FileUtils.fileExists(rawSoundCardPath)) {
                                FileUtils.deleteFile(recording.fallbackUrl);
                                recording.fallbackUrl = rawSoundCardPath;
                            }
                        }
                        // Destroyed after both possible renders, since they share this one core
                        // instance.
                        recorderAdapter.destroyKaraokeCore();
                    }
                    recordingInfo.fx2Enabled = false;
                    recordingInfo.fx0Enabled = false;
                    recordingInfo.muted = false;
                    soundcard = true;

                } else {
                    // Plain recordings keep the edit effect as stored and are flagged soundcard
                    // false.
                    recordingInfo = new DuetInfo(recording.editEffect);
                    soundcard = false;
                }

                BridgeToSuperpowered superpowered = BridgeToSuperpowered.getInstance();

                // Passes both tracks and their levels to the native merge: fallbackUrl with
                // recording.scale and the key volume, and the recording with the computed gain,
                // recording.volume and the vocal volume read above, plus info[1].
                boolean ok = superpowered.mergePcms(recording.fallbackUrl, recording.scale, keyVolume, recordFiles.title,
                        recordingInfo.computeGain(), recording.volume, vocalVolume,
                        output, info[1]);

                // If the merge fails, recordFiles.title keeps the unmerged file and encoding still
                // goes ahead with it.
                if (ok) {
                    FileUtils.deleteFile(recordFiles.title);
                    recordFiles.title = output;

                    //Resample
                    String transformedPath = StoragePaths.mykaraDir + "/resample.dat";
                    // Resamples the mix to 44100, the rate the encoder is configured with below.
                    // It passes 0 where the single-track path passes the vocal volume, because the
                    // vocal volume already went into mergePcms.
                    boolean resampled = BridgeToSuperpowered.getInstance().resampleRawPCM(recordFiles.title, transformedPath, 44100, 0.0f);
                    if (resampled) {
                        FileUtils.deleteFile(recordFiles.title);
                        recordFiles.title = transformedPath;
                    }
                }

                // The stored edit effect ends with mixGain 0.5 and volume 0 and gains a soundcard
                // flag. It replaces recording.editEffect for the server steps that follow.
                recordingInfo.mixGain = 0.5f;
                recordingInfo.volume = 0.0f;

                SafeJsonObject recordingEffectJSon = recordingInfo.toJson(true);
                recordingEffectJSon.putBoolean(soundcard, "soundcard");
                recording.editEffect = recordingEffectJSon.toJsonText();

                // pcmReady is set before startAsync, so if encoding fails, a retry of phase 1
                // takes the re-encode path above instead of processing the audio again.
                pcmReady = true;
                pcmChannels = info[2];
                encoder.configure(44100, info[2]);
                encoder.renamePcm(recordFiles.title);
                encoder.startAsync();

            } else {
                // A header that cannot be read stops the phase with the retry-or-discard dialog; a
                // retry reads the same file again.
                AppHelper.logError("BAD PCM raw file");
                showErrorDialog(getResources().getString(R.string.uploader_failed), getResources().getString(R.string.uploader_failed_unknow_error));
            }

        } else {
            // Single-track path: resample first, then an optional volume pass, each replacing
            // recordFiles.title only when its output is ready.
            int info[] = new int[]{0, 0, 0, 0};
            boolean valid = AppUtils.readWavInfo(recordFiles.title, info);
            String transformedPath;
            if (valid) {
                transformedPath = PlayerActivity.getDataPathSecondary() + "/resample.dat";
                FileUtils.deleteFile(transformedPath);
                // Resamples to 44100 and passes the vocal volume that editEffect held before it
                // was zeroed above.
                boolean resampled = BridgeToSuperpowered.getInstance().resampleRawPCM(recordFiles.title, transformedPath, 44100, vocalVolume);
                if (resampled) {
                    FileUtils.fileExists(transformedPath);
                    FileUtils.deleteFile(recordFiles.title);
                    recordFiles.title = transformedPath;
                }
                // The volume pass runs only for a positive volume other than 1.0: 0 and 1.0 skip
                // it, while 0.8 calls applyVolumeToRawFile with 0.8 and writes pcm2.dat.
                if (recording.volume > 0 && recording.volume != 1.0f) {
                    transformedPath = PlayerActivity.getDataPathSecondary() + "/pcm2.dat";
                    FileUtils.resetFileIn(PlayerActivity.getDataPathSecondary(), "pcm2.dat");
                    boolean ok = BridgeToSuperpowered.getInstance().applyVolumeToRawFile(recordFiles.title, transformedPath, recording.volume);
                    if (ok && FileUtils.fileExists(transformedPath)) {
                        FileUtils.deleteFile(recordFiles.title);
                        recordFiles.title = transformedPath;
                    }
                }

                pcmReady = true;
                pcmChannels = info[2];
                encoder.configure(44100, info[2]);
                encoder.renamePcm(recordFiles.title);
                encoder.startAsync();
            } else {
                AppHelper.logError("BAD PCM raw file");
                showErrorDialog(getResources().getString(R.string.uploader_failed), getResources().getString(R.string.uploader_failed_unknow_error));
            }
        }
    }

    /**
     * Phase 2. isTypeZero recordings have no video work, and the queue advances after 500 ms.
     * Otherwise VideoProcessor writes final.mp4 to the cache dir. For isTypeTwo it combines the
     * video from recording.resolveSelfieUrl(), offset by getMasterAudioStart(), with
     * recordFiles.path at recordFiles.level. Other types scale recordFiles.path to the session's
     * selfie size.
     */
    void encodeSelfie() {
        setProgress(0.0f, "Encode Selfies");

        if (recording.isTypeZero()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    advancePhase();
                }
            }, 500);
            return;
        } else {
            videoProcessor = VideoProcessor.getInstance(uploaderActivity);

            videoProcessor.setListener(new VideoProcessor.ProgressListener() {
                @Override
                public void onProgress(float progress) {
                    if (selfieStage == 1) {
                        setProgress(progress, "Encoding selfie");
                    } else if (selfieStage == 2) {
                        setProgress(progress, "Encoding selfie");
                    }
                }

                @Override
                public void onComplete(String filePath, float selfieStartTime) {
                    // Stage 2 output is final: recordFiles.path now points at final.mp4 and level
                    // holds its start time, which syncSelfieUrl sends in phase 9.
                    if (selfieStage == 2) {
                        recordFiles.level = selfieStartTime;
                        recordFiles.path = filePath;
                        AppHelper.logError("encode selfie done, out video: " + filePath);
                        advancePhase();

                        // Cleared after advancing, so a later cancelUpload does not call cancel on
                        // a finished render.
                        videoProcessor = null;
                    } else if (selfieStage == 1) {
                        // A stage-1 result becomes the selfie input of a second pass into
                        // final.mp4, with the same listener and selfieStage moved to 2.
                        String videoPath = recording.resolveSelfieUrl();
                        String out = StoragePaths.cacheDir + "/final.mp4";

                        selfieStage = 2;
                        videoProcessor.setSources(videoPath, getMasterAudioStart(), filePath, recordFiles.level, out);
                    }

                }

                @Override
                public void onError(String message) {
                    // The count is per view. The first error retries after about two seconds (a 1
                    // s delay plus a 1 s sleep). The second error skips the phase and leaves
                    // recordFiles.path at its previous value.
                    selfieRetryCount++;
                    AppHelper.logError("encode selfie done with ERROR " + message);
                    if (selfieRetryCount < 2) {
                        AppHelper.logError("encode selfie RETRY....");
                        videoProcessor = null;
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                    encodeSelfie();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        };
                        uploaderActivity.postDelayedTask(runnable, 1000);
                    } else {
                        AppHelper.logError("encode selfie done with ERROR " + message);
                        advancePhase();

                        videoProcessor = null;
                    }
                }
            });

            if (recording.isTypeTwo()) {
                String videoPath = recording.resolveSelfieUrl();

                String selfiePath = recordFiles.path;
                String out = StoragePaths.cacheDir + "/final.mp4";

                selfieStage = 2;
                videoProcessor.setSources(videoPath, getMasterAudioStart(), selfiePath, recordFiles.level, out);
            } else {
                String videoPath = recordFiles.path;
                String out = StoragePaths.cacheDir + "/final.mp4";
                // Target size from the session config, 240 × 360 when the keys are absent.
                int w = AppConfig.getSessionConfig().readIntOr("selfieW", 240);
                int h = AppConfig.getSessionConfig().readIntOr("selfieH", 360);

                selfieStage = 2;
                videoProcessor.configureScale(videoPath, w, h, out);
            }
        }
    }

    /**
     * Runs one phase by number and returns. Phases finish asynchronously and chain on through
     * advancePhase, and most failures go to showErrorDialog. It does nothing after a cancel, but
     * clears uploadDone first. A number outside 1 to 12 runs nothing and does not advance the
     * queue.
     */
    void runPhase(int nextPhase) {
        uploadDone = false;
        if (cancelled)
            return;

        currentPhase = nextPhase;


        switch (nextPhase) {
            case 1:
                //Encode audio
                try {
                    runAudioEncoding();
                } catch (Throwable t) {
                    t.printStackTrace();
                    showErrorDialog("Encoding error", t.getMessage());
                }

                break;

            case 2:
                encodeSelfie();
                break;

            case 3: {
                // Resets the counters and sums totalBytes from the files to send. For example, a
                // 3,000,000-byte audio file, a 100,000-byte thumbnail and a 5,000,000-byte video
                // give 8,100,000, and the selfie thumbnail size is added inside onThumbnail. The
                // server record is then created by saveRecordToServer, whose success advances to
                // phase 4.
                uploadedBytes = 0;
                phaseStartBytes = 0;

                //Setup progress bar for the next phases
                final int audioSize = FileUtils.getFileSize(audioPath);
                totalBytes = audioSize;

                String thumbPath = recordFiles.subtitle;
                if (thumbPath != null)
                    totalBytes += FileUtils.getFileSize(thumbPath);

                final String datasourceName = recordFiles.path;
                // A non-null recordFiles.path means a selfie video. A size of 0 skips thumbnail
                // generation and saves the record directly.
                final boolean isVideo = datasourceName != null;
                if (isVideo) {
                    selfieFileSize = FileUtils.getFileSize(datasourceName);
                    if (selfieFileSize == 0) {
                        saveRecordToServer();
                    } else {
                        AppHelper.logError("VideoInfo: generating thumbnail");
                        VideoInfo.ThumbnailCallback cb;
                        cb = new VideoInfo.ThumbnailCallback() {
                            @Override
                            public void onThumbnail(String thumbUrl) {
                                // The copy is named after the current Unix time in seconds with
                                // the source's extension, as in <seconds>.jpg. If copying fails,
                                // the original path is used instead.
                                String ext = AppHelper.getSubstringAfterLastDot(thumbUrl);
                                long unixtime = System.currentTimeMillis() / 1000L;
                                final String filename = (int) unixtime + "." + ext;

                                String dest = StoragePaths.cacheDir + "/" + filename;
                                boolean ok = FileUtils.copyFile(thumbUrl, dest);
                                if (ok)
                                    recordFiles.description = dest;
                                else
                                    recordFiles.description = thumbUrl;

                                if (recordFiles.description != null)
                                    totalBytes += FileUtils.getFileSize(recordFiles.description);

                                // Queues the selfie thumbnail upload and sync only if the
                                // thumbnail file exists. The contains(10) check keeps a retried
                                // phase 3 from queueing them twice.
                                if (FileUtils.fileExists(recordFiles.description) && !pendingPhases.contains(10)) {
                                    pendingPhases.add(10);//Upload video thumb holder
                                    pendingPhases.add(11);// and sync thumb
                                }
                                saveRecordToServer();
                            }
                        };
                        VideoInfo.getThumbnail(uploaderActivity, datasourceName, 500, cb);

                        final int videoSize = FileUtils.getFileSize(recordFiles.path);
                        totalBytes += videoSize;
                    }
                } else {
                    saveRecordToServer();
                }
                break;
            }

            // phaseStartBytes 0 puts the audio at the start of the byte range. An empty encode
            // result shows a toast and cancels 1.5 s later; with currentPhase 4, that saves a
            // draft and finishes the activity.
            case 4: {
                phaseStartBytes = 0;

                if (audioFileSize == 0) {
                    ToastHelper.showSuccessToast(uploaderActivity, "Bad Record!");
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cancelUpload();
                        }
                    }, 1500);
                    return;
                }

                uploadAudio();
            }
            break;

            case 5:
                syncAudioUrl();
                break;

            case 6:
                // Phases 6, 8 and 10 start counting where the previous upload left uploadedBytes,
                // so the bar keeps rising: after a 3,000,000-byte audio upload, the thumbnail
                // counts from 3,000,000.
                phaseStartBytes = uploadedBytes;
                uploadRecordThumb();
                break;

            case 7:
                syncRecordThumbUrl(recordThumbUrl);
                break;

            case 8:
                phaseStartBytes = uploadedBytes;
                uploadSelfie();
                break;

            case 9:
                syncSelfieUrl();
                break;

            case 10:
                phaseStartBytes = uploadedBytes;
                uploadSelfieThumb();
                break;
            case 11:
                syncSelfieThumb();
                break;

            case 12:
                syncRecordInfo();
                break;

            default:
                break;
        }
    }

    /**
     * Reads the trimmed title, and for the normal layout the caption, from formView, then writes
     * them with the privacy choice into recording. An empty title returns the error string and
     * leaves recording unchanged. Otherwise it returns null. isTypeOne recordings get an empty
     * caption.
     */
    String readFormInput() {
        String title;
        String caption;

        if (recording.isTypeOne()) {
            title = DialogHelper.readEditText(formView, R.id.edtNameRecord1).trim();
            if (title.length() == 0)
                return getResources().getString(R.string.invalid_record_title);
            caption = "";
        } else {
            title = DialogHelper.readEditText(formView, R.id.edtNameRecord).trim();
            caption = DialogHelper.readEditText(formView, R.id.edtCaption).trim();
            if (title.length() == 0) {
                return getResources().getString(R.string.invalid_record_title);
            }
        }


        recording.name = title;
        recording.caption = caption;
        recording.security = isPublic ? Record.defaultSecurityLevel : Record.publicSecurityLevel;

        return null;
    }

    /**
     * Phase 12. Applies the form to recording again and sends it through updateRecord, whose
     * answer alone advances the queue or opens the error dialog. The duet invitation, for
     * isTypeOne with selected friends, and the isTypeTwo feature request are sent right after
     * without waiting, and their results are ignored.
     */
    void syncRecordInfo() {
        if (cancelled)
            return;

        readFormInput();

        ServerApi2.ItemCallback callback = new ServerApi2.ItemCallback() {
            @Override
            public void onItem(Record record, String errorMessage) {
                if (errorMessage == null) {
                    advancePhase();
                } else {
                    showErrorDialog("Server error", errorMessage);
                }
            }
        };
        ServerApi2.updateRecord(uploaderActivity, recording, recording, callback);

        if (recording.isTypeOne()) {
            if (selectedFriends != null && selectedFriends.size() > 0) {
                // Friend ids are wrapped as plist NSNumber values for postFeatures.
                Vector<NSNumber> videoUserIdSelecteds = new Vector<NSNumber>(selectedFriends.size());
                for (UserProfile user : selectedFriends) {
                    videoUserIdSelecteds.addElement(new NSNumber(user.getId()));
                }

                ServerApi2.ObjectCallback callbackDuet = new ServerApi2.ObjectCallback() {
                    @Override
                    public void onObject(Object response, String errorMessage) {

                    }
                };
                // duetMessage was filled by showDuetNameDialog before the upload started.
                ServerApi2.postFeatures(uploaderActivity, videoUserIdSelecteds, recording, duetMessage, callbackDuet);
            }
        }

        if (recording.isTypeTwo()) {
            ServerApi2.ObjectCallback callbackFeatureRecord = new ServerApi2.ObjectCallback() {
                @Override
                public void onObject(Object response, String errorMessage) {

                }
            };
            ServerApi2.requestFeatureRecord(uploaderActivity, recording, callbackFeatureRecord);

        }
    }

    /**
     * Phase 9. Copies the start time from the phase 2 render into recording and sends the
     * selfieUrl from phase 8 with media number 1 and that time. The sync phases pass 0 for audio,
     * 1 for selfie, 2 for the record thumbnail and 3 for the selfie thumbnail.
     */
    void syncSelfieUrl() {
        if (cancelled)
            return;

        recording.selfieStart = recordFiles.level;

        ServerApi2.ItemCallback callback = new ServerApi2.ItemCallback() {
            @Override
            public void onItem(Record record, String errorMessage) {
                if (errorMessage == null) {
                    advancePhase();
                } else {
                    showErrorDialog("Server error", errorMessage);
                }
            }
        };

        ServerApi2.uploadRecordMedia(uploaderActivity, recording, recording.selfieUrl, 1, recordFiles.level, callback);
    }

    /**
     * Phase 11. Sends the selfie thumbnail url stored by phase 10, with media number 3 and no
     * start time.
     */
    void syncSelfieThumb() {
        if (cancelled)
            return;

        ServerApi2.ItemCallback callback = new ServerApi2.ItemCallback() {
            @Override
            public void onItem(Record record, String errorMessage) {
                if (errorMessage == null) {
                    advancePhase();
                } else {
                    showErrorDialog("Server error", errorMessage);
                }
            }
        };
        ServerApi2.uploadRecordMedia(uploaderActivity, recording, recording.selfieThumbnail, 3, 0.0f, callback);
    }

    /**
     * Phase 7. runPhase passes recordThumbUrl from phase 6 as the argument.
     */
    void syncRecordThumbUrl(String thumbnailUrl) {
        if (cancelled)
            return;

        ServerApi2.ItemCallback callback = new ServerApi2.ItemCallback() {
            @Override
            public void onItem(Record record, String errorMessage) {
                if (errorMessage == null) {
                    advancePhase();
                } else {
                    showErrorDialog("Server error", errorMessage);
                }
            }
        };
        ServerApi2.uploadRecordMedia(uploaderActivity, recording, thumbnailUrl, 2, 0.0f, callback);
    }

    /**
     * Phase 5. Sends recording.url from phase 4 with media number 0. Like every sync phase, it
     * advances only on a null error; otherwise the dialog can rerun it.
     */
    void syncAudioUrl() {
        if (cancelled)
            return;

        ServerApi2.ItemCallback callback = new ServerApi2.ItemCallback() {
            @Override
            public void onItem(Record record, String errorMessage) {
                if (errorMessage == null) {
                    advancePhase();
                } else {
                    showErrorDialog("Server error", errorMessage);
                }
            }
        };

        ServerApi2.uploadRecordMedia(uploaderActivity, recording, recording.url, 0, 0.0f, callback);
    }

    /**
     * Phase 4. The upload config's audio entry picks the route. Type 0 posts the file to
     * http_upload_path with the record id in an r_id header and reads the url from the JSON reply.
     * Any other type uploads to the S3 bucket as <id>.m4a. On both routes the remote size must
     * equal audioFileSize before the file moves into MediaCache and the queue advances. A missing
     * url, a size mismatch, a transfer error or an exception opens the retry dialog.
     */
    void uploadAudio() {
        if (cancelled)
            return;

        String uploadSafeId = String.format("%d", recording.getId());
        try {
            SafeJsonObject config = AppConfig.getUploadConfig().readObject("audio");
            int type = config.readIntOr("type", 0);

            setProgress(getUploadProgress(), getResources().getString(R.string.uploader_uploading));

            if (type == 0) {
                //Upload qua trung gian
                String url = config.readString("http_upload_path");
                HttpTransfer upload = new HttpTransfer(uploaderActivity, url,
                        new HttpTransfer.TransferListener() {
                            @Override
                            public void onSuccess(HttpTransfer transfer, HttpResponse response) {
                                try {
                                    // The reply body is decoded as UTF-8 and parsed as JSON with a
                                    // url field.
                                    String jsonString = new String(response.getBody(), 0, response.getLength(), "utf-8");
                                    SafeJsonObject jsonResponse = new SafeJsonObject(jsonString);
                                    // recording.url is stored before the checks, so even a failed
                                    // check leaves it set, and releaseUploadedFile deletes that
                                    // url on a later cancel.
                                    recording.url = jsonResponse.readText("url");
                                    if (recording.url == null) {
                                        AppHelper.logError("Cannot part url from responding");
                                        showErrorDialog(getResources().getString(R.string.uploader_failed), getResources().getString(R.string.uploader_failed_unknow_error));
                                        return;
                                    }

                                    // Any size difference from the local encode fails the phase,
                                    // even a single byte.
                                    int uploadedSize = FileUtils.getRemoteSize(recording.url);
                                    if (uploadedSize != audioFileSize) {
                                        showErrorDialog(getResources().getString(R.string.uploader_failed), getResources().getString(R.string.uploader_failed_unknow_error));
                                        return;
                                    }

                                    AppHelper.logError("audio url: " + recording.url);
                                    MediaCache.moveToCache(audioPath, recording.url);
                                    advancePhase();
                                } catch (Throwable t) {
                                    showErrorDialog(getResources().getString(R.string.uploader_failed), getResources().getString(R.string.uploader_failed_unknow_error));
                                    t.printStackTrace();
                                }
                            }

                            @Override
                            public void onProgress(HttpTransfer transfer, final int progress, final int totalSize) {
                                // The bar is updated on the UI thread, and calcProgress there also
                                // moves uploadedBytes, which phases 6, 8 and 10 take as their
                                // start.
                                uploaderActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        double p = calcProgress(progress);

                                        progressView.setProgress((float) p, getResources().getString(R.string.uploader_uploading));
                                    }
                                });
                            }

                            @Override
                            public void onError(HttpTransfer transfer, String errorMessage) {
                                showErrorDialog(getResources().getString(R.string.uploader_failed), errorMessage);
                            }
                        });
                upload.setHeader("r_id", uploadSafeId);
                upload.startUpload(audioPath);

            } else {
                //Upload truc tiep
                String filename = String.format("%d.m4a", recording.getId());
                S3Uploader.getInstance().uploadToBucket(config, audioPath, filename, new UploadListener() {
                    @Override
                    public void onError(int id, String message) {
                        showErrorDialog(getResources().getString(R.string.uploader_failed), message);
                    }

                    @Override
                    public void onProgress(final int id, final long bytesCurrent, final long bytesTotal) {
                        // An S3 transfer is only cancelled from inside a progress callback; this
                        // call still updates the bar once more.
                        if (cancelled) {
                            S3Uploader.getInstance().cancelUpload(id);
                        }

                        uploaderActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                double p = calcProgress(bytesCurrent);
                                progressView.setProgress((float) p, getResources().getString(R.string.uploader_uploading));
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int id, String uploaderUrl) {
                        // The S3 url is stored before the size check, so releaseUploadedFile can
                        // delete it even after a mismatch.
                        recording.url = uploaderUrl;

                        int uploadedSize = FileUtils.getRemoteSize(recording.url);
                        if (uploadedSize == audioFileSize) {
                            MediaCache.moveToCache(audioPath, uploaderUrl);
                            advancePhase();
                        } else {
                            showErrorDialog(getResources().getString(R.string.uploader_failed), getResources().getString(R.string.uploader_failed_unknow_error));
                        }
                    }
                });
            }

        } catch (Throwable t) {
            showErrorDialog(getResources().getString(R.string.uploader_failed), t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Phase 10. Same two routes as uploadAudio under the selfie_thumb config, for
     * recordFiles.description, named selfiethumb<id>.jpg on S3. The returned url goes to
     * recording.selfieThumbnail for phase 11, and no size check is made.
     */
    void uploadSelfieThumb() {
        if (cancelled)
            return;

        try {
            SafeJsonObject config = AppConfig.getUploadConfig().readObject("selfie_thumb");
            int type = config.readIntOr("type", 0);

            setProgress(getUploadProgress(), getResources().getString(R.string.uploader_uploading));
            String uploadSafeId = String.format("%d", recording.getId());
            if (type == 0) {
                //Upload qua trung gian
                String url = config.readString("http_upload_path");
                HttpTransfer upload = new HttpTransfer(uploaderActivity, url,
                        new HttpTransfer.TransferListener() {
                            @Override
                            public void onSuccess(HttpTransfer transfer, HttpResponse response) {
                                try {
                                    String jsonString = new String(response.getBody(), 0, response.getLength(), "utf-8");
                                    SafeJsonObject jsonResponse = new SafeJsonObject(jsonString);
                                    recording.selfieThumbnail = jsonResponse.readText("url");

                                    advancePhase();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            @Override
                            public void onProgress(HttpTransfer transfer, final int progress, final int totalSize) {
                                uploaderActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        double p = calcProgress(progress);
                                        progressView.setProgress((float) p, getResources().getString(R.string.uploader_uploading));
                                    }
                                });
                            }

                            @Override
                            public void onError(HttpTransfer transfer, String errorMessage) {
                                showErrorDialog(getResources().getString(R.string.uploader_failed), errorMessage);
                            }
                        });
                upload.setHeader("r_id", uploadSafeId);
                upload.startUpload(recordFiles.description);

            } else {
                FileUtils.getFileSize(recordFiles.description);

                //Upload truc tiep
                String filename = String.format("selfiethumb%d.jpg", recording.getId());
                S3Uploader.getInstance().uploadToBucket(config, recordFiles.description, filename, new UploadListener() {
                    @Override
                    public void onError(int id, String message) {
                        showErrorDialog(getResources().getString(R.string.uploader_failed), message);
                    }

                    @Override
                    public void onProgress(final int id, final long bytesCurrent, final long bytesTotal) {
                        if (cancelled) {
                            S3Uploader.getInstance().cancelUpload(id);
                        }
                        uploaderActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                double p = calcProgress(bytesCurrent);

                                progressView.setProgress((float) p, getResources().getString(R.string.uploader_uploading));
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int id, String uploaderUrl) {
                        // The S3 url becomes the selfie thumbnail that phase 11 sends.
                        recording.selfieThumbnail = uploaderUrl;
                        advancePhase();
                    }
                });
            }
        } catch (Throwable t) {
            showErrorDialog(getResources().getString(R.string.uploader_failed), t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Phase 8. Same as uploadAudio, under config "selfie", for recordFiles.path. The S3 name
     * is "selfie<id>.mp4", and the url is checked against selfieFileSize from phase 3.
     */
    void uploadSelfie() {
        if (cancelled)
            return;

        try {
            SafeJsonObject config = AppConfig.getUploadConfig().readObject("selfie");
            int type = config.readIntOr("type", 0);

            setProgress(getUploadProgress(), getResources().getString(R.string.uploader_uploading));
            String uploadSafeId = String.format("%d", recording.getId());
            if (type == 0) {
                //Upload qua trung gian
                String url = config.readString("http_upload_path");
                HttpTransfer upload = new HttpTransfer(uploaderActivity, url,
                        new HttpTransfer.TransferListener() {
                            @Override
                            public void onSuccess(HttpTransfer transfer, HttpResponse response) {
                                try {
                                    String jsonString = new String(response.getBody(), 0, response.getLength(), "utf-8");
                                    SafeJsonObject jsonResponse = new SafeJsonObject(jsonString);
                                    recording.selfieUrl = jsonResponse.readText("url");

                                    if (recording.selfieUrl == null) {
                                        AppHelper.logError("Cannot part url from responding");
                                        showErrorDialog(getResources().getString(R.string.uploader_failed), getResources().getString(R.string.uploader_failed_unknow_error));
                                        return;
                                    }
                                    int uploadedSize = FileUtils.getRemoteSize(recording.selfieUrl);
                                    if (uploadedSize != selfieFileSize) {
                                        showErrorDialog(getResources().getString(R.string.uploader_failed), getResources().getString(R.string.uploader_failed_unknow_error));
                                        return;
                                    }
                                    AppHelper.logError("self url: " + recording.selfieUrl);
                                    // The video moves into MediaCache under its remote url only
                                    // after the size check has passed.
                                    MediaCache.moveToCache(recordFiles.path, recording.selfieUrl);

                                    advancePhase();
                                } catch (Throwable t) {
                                    showErrorDialog(getResources().getString(R.string.uploader_failed), getResources().getString(R.string.uploader_failed_unknow_error));
                                    t.printStackTrace();
                                }
                            }

                            @Override
                            public void onProgress(HttpTransfer transfer, final int progress, final int totalSize) {
                                uploaderActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        double p = calcProgress(progress);
                                        progressView.setProgress((float) p, getResources().getString(R.string.uploader_uploading));
                                    }
                                });
                            }

                            @Override
                            public void onError(HttpTransfer transfer, String errorMessage) {
                                showErrorDialog(getResources().getString(R.string.uploader_failed), errorMessage);
                            }
                        });
                upload.setHeader("r_id", uploadSafeId);
                upload.startUpload(recordFiles.path);

            } else {
                //Upload truc tiep
                String filename = String.format("selfie%d.mp4", recording.getId());
                S3Uploader.getInstance().uploadToBucket(config, recordFiles.path, filename, new UploadListener() {
                    @Override
                    public void onError(int id, String message) {
                        showErrorDialog(getResources().getString(R.string.uploader_failed), message);
                    }

                    @Override
                    public void onProgress(final int id, final long bytesCurrent, final long bytesTotal) {
                        if (cancelled) {
                            S3Uploader.getInstance().cancelUpload(id);
                        }
                        uploaderActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                double p = calcProgress(bytesCurrent);

                                progressView.setProgress((float) p, getResources().getString(R.string.uploader_uploading));
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int id, String uploaderUrl) {
                        recording.selfieUrl = uploaderUrl;

                        int uploadedSize = FileUtils.getRemoteSize(recording.selfieUrl);
                        if (uploadedSize == selfieFileSize) {
                            MediaCache.moveToCache(recordFiles.path, uploaderUrl);
                            advancePhase();
                        } else {
                            showErrorDialog(getResources().getString(R.string.uploader_failed), getResources().getString(R.string.uploader_failed_unknow_error));
                        }

                    }
                });
            }
        } catch (Throwable t) {
            showErrorDialog(getResources().getString(R.string.uploader_failed), t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Phase 6. Uploads recordFiles.subtitle under the record_thumb config, as <id>.jpg on S3, and
     * keeps the returned url in recordThumbUrl for phase 7. No size check is made. Reply or
     * transfer failures open the retry dialog.
     */
    void uploadRecordThumb() {
        if (cancelled)
            return;

        try {
            // Sets the bar directly, not through setProgress as the other uploads do.
            progressView.setProgress(getUploadProgress(), getResources().getString(R.string.uploader_uploading));
            SafeJsonObject config = AppConfig.getUploadConfig().readObject("record_thumb");
            int type = config.readIntOr("type", 0);

            if (type == 0) {
                //Upload qua trung gian
                String url = config.readString("http_upload_path");
                HttpTransfer upload = new HttpTransfer(uploaderActivity, url,
                        new HttpTransfer.TransferListener() {
                            @Override
                            public void onSuccess(HttpTransfer transfer, HttpResponse response) {
                                try {
                                    String jsonString = new String(response.getBody(), 0, response.getLength(), "utf-8");
                                    SafeJsonObject jsonResponse = new SafeJsonObject(jsonString);
                                    recordThumbUrl = jsonResponse.readText("url");
                                    advancePhase();
                                } catch (Throwable t) {
                                    showErrorDialog(getResources().getString(R.string.uploader_failed), getResources().getString(R.string.uploader_failed_unknow_error));
                                    t.printStackTrace();
                                }
                            }

                            @Override
                            public void onProgress(HttpTransfer transfer, final int progress, final int totalSize) {
                                uploaderActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        double p = calcProgress(progress);
                                        progressView.setProgress((float) p, getResources().getString(R.string.uploader_uploading));
                                    }
                                });
                            }

                            @Override
                            public void onError(HttpTransfer transfer, String errorMessage) {
                                showErrorDialog(getResources().getString(R.string.uploader_failed), errorMessage);
                            }
                        });

                String uploadSafeId = String.format("%d", recording.getId());
                upload.setHeader("r_id", uploadSafeId);
                upload.startUpload(recordFiles.subtitle);
            } else {
                //Upload truc tiep
                String filename = String.format("%d.jpg", recording.getId());
                S3Uploader.getInstance().uploadToBucket(config, recordFiles.subtitle, filename, new UploadListener() {
                    @Override
                    public void onError(int id, String message) {
                        showErrorDialog(getResources().getString(R.string.uploader_failed), message);
                    }

                    @Override
                    public void onProgress(final int id, final long bytesCurrent, final long bytesTotal) {
                        if (cancelled) {
                            S3Uploader.getInstance().cancelUpload(id);
                        }

                        uploaderActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                double p = calcProgress(bytesCurrent);
                                progressView.setProgress((float) p, getResources().getString(R.string.uploader_uploading));
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int id, String uploaderUrl) {
                        recordThumbUrl = uploaderUrl;
                        advancePhase();
                    }
                });
            }
        } catch (Throwable t) {
            showErrorDialog(getResources().getString(R.string.uploader_failed), t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Start offset for the master track in the selfie render, computed as recording.pitch plus the
     * master effect's volume field: 1.5 and 0.25 give 1.75. A masterEffect that fails to parse
     * gives 0.
     */
    float getMasterAudioStart() {
        try {
            DuetInfo effect = new DuetInfo(recording.masterEffect);
            return recording.pitch + effect.volume;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return 0.0f;
    }

    /**
     * Chooses the menu from the phase: the editing menu in phase 0, none while phase 1 encodes,
     * and the second uploader menu from phase 2 on. refreshOptionsMenu after submit and after
     * encoding picks up the change.
     */
    @Override
    public int getOptionMenuResourceID() {
        if (currentPhase == 0) {
            return R.menu.menu_player_uploader;
        }
        if (currentPhase == 1) {
            return 0;
        }
        return R.menu.menu_player_uploader2;
    }

    /**
     * After completion, Back goes through. During any phase, Back is consumed and a discard
     * confirmation is shown, whose positive button cancels the upload and finishes the activity.
     * In phase 0 the caption keyboard is hidden and Back goes through.
     */
    @Override
    public boolean consumesBack() {
        if (uploadDone)
            return false;
        if (currentPhase > 0) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(uploaderActivity);
            builder.setTitle("");
            builder.setMessage(uploaderActivity.getResources().getString(R.string.action_discard_record_confirm));
            builder.setNegativeButton(uploaderActivity.getResources().getString(R.string.action_cancel), null);
            builder.setPositiveButton(uploaderActivity.getResources().getString(R.string.action_discard), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    cancelUpload();
                    uploaderActivity.finish();
                }
            });
            builder.show();
            return true;
        }

        EditText edit = (EditText) findViewById(R.id.edtCaption);
        if (edit != null) {
            KeyboardUtils.hideKeyboard(edit);
        }
        return false;
    }

    /**
     * Same empty-title rule as readFormInput, but it shows the toast itself; submitRecord runs it
     * first.
     */
    public boolean validateTitle() {
        String title;

        if (recording.isTypeOne()) {
            title = DialogHelper.readEditText(formView, R.id.edtNameRecord1).trim();
        } else {
            title = DialogHelper.readEditText(formView, R.id.edtNameRecord).trim();
        }
        if (title.length() < 1) {
            ToastHelper.showSuccessToast(uploaderActivity, getResources().getString(R.string.invalid_record_title));
            return false;
        }
        return true;
    }


    /**
     * Rolls uploadedBytes back to where the failed upload began, so the bar does not count aborted
     * bytes, then reruns the phase. For phase 3 the counters and totalBytes are rebuilt from zero.
     */
    void retryCurrentPhase() {
        uploadedBytes = phaseStartBytes;
        runPhase(currentPhase);
    }

    /**
     * Retry-or-discard dialog used by the failing phases. Result 1 reruns currentPhase, any other
     * non-negative result cancels the upload, and a negative result does nothing.
     */
    void showErrorDialog(String title, String message) {
        Context context = uploaderActivity;
        if (context == null)
            return;

        DialogHelper.DialogButtonListener listener = new DialogHelper.DialogButtonListener() {
            @Override
            public void onDialogResult(int result) {
                if (result == 1) {
                    retryCurrentPhase();
                } else if (result >= 0) {
                    cancelUpload();

                }
            }
        };
        String retry = context.getResources().getString(R.string.retry);
        String cancel = uploaderActivity.getResources().getString(R.string.action_discard);

        DialogHelper.showDialogAsyncWithCancel(context, title, message, retry, cancel, listener, true);

    }

    /**
     * The done/edit item submits the form. Home pops this view and returns false. Every other
     * item, including action_upload_background, is only reported as handled.
     */
    @Override
    public boolean onOptionItemSelected(int itemId) {
        if (itemId == R.id.action_upload_done_edit) {
            submitRecord();
        } else if (itemId != R.id.action_upload_background && itemId == android.R.id.home) {
            uploaderActivity.popView(null);
            return false;
        }
        return true;
    }

    /**
     * Validates and applies the form, hides it, shows progress, builds the queue and starts phase
     * 1. For isTypeOne with selected friends it stops at showDuetNameDialog, whose OK button
     * starts the same sequence. It returns false on an invalid title; exceptions are logged and
     * still return true.
     */
    public boolean submitRecord() {
        try {
            if (!validateTitle()) {
                return false;
            }

            AppUtils.hideKeyboard(uploaderActivity, findViewById(R.id.edtNameRecord));
            AppUtils.hideKeyboard(uploaderActivity, findViewById(R.id.edtCaption));

            String errorMessage = readFormInput();
            if (errorMessage != null) {
                ToastHelper.showSuccessToast(uploaderActivity, errorMessage);
                return false;
            }
            // Selected friends are read from the duet list only for isTypeOne, so selectedFriends
            // stays null for other layouts.
            if (recording.isTypeOne()) {
                InviteFriendsForDuetView userListView = (InviteFriendsForDuetView) findViewById(R.id.select_duet_friend_list);
                selectedFriends = userListView.getSelectedFriends();
                if (selectedFriends != null && selectedFriends.size() > 0) {
                    showDuetNameDialog();
                    return true;
                }
            }

            findViewById(R.id.form_edit_record).setVisibility(View.INVISIBLE);
            findViewById(R.id.frame_progress).setVisibility(View.VISIBLE);

            uploaderActivity.hideRightButton();
            // The queue must be built before advancePhase, because advancePhase on an empty queue
            // goes straight to the done state.
            buildPhases();
            advancePhase();

            refreshOptionsMenu(uploaderActivity);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return true;
    }

    /**
     * Rebuilds the queue from the files present. A record that is not isTypeTwo, whose
     * recordFiles.path file exists, with hasPath() true and a thumbnail file, gets [1, 2, 3, 4, 5,
     * 6, 7, 8, 9, 12]. Without those files and with hasPath() false, it gets [1, 3, 4, 5, 12].
     * Phase 3 may append 10 and 11.
     */
    void buildPhases() {
        // Cleared first, so a second submit after the duet dialog does not queue phases twice.
        pendingPhases.removeAllElements();

        //0. encode audio
        pendingPhases.add(1);

        //1. rendering the selfie
        if (FileUtils.fileExists(recordFiles.path)) {
            // isTypeTwo needs the local selfie and the file from resolveSelfieUrl() before the
            // render is queued; without them, phase 2 is skipped.
            if (recording.isTypeTwo()) {
                //selfie missing --> go to step 3
                if (recording.hasSelfie() && FileUtils.fileExists(recording.resolveSelfieUrl()) && FileUtils.fileExists(recordFiles.path)) {
                    pendingPhases.add(2);
                }
            } else {
                pendingPhases.add(2);
            }
        }
        //2. prepare to upload
        pendingPhases.add(3);

        pendingPhases.add(4);
        pendingPhases.add(5);

        //Upload thumbnail. Cover can also be upload
        if (FileUtils.fileExists(recordFiles.subtitle)) {
            pendingPhases.add(6);
            pendingPhases.add(7);
        }

        // The selfie upload and url sync depend on hasPath(), separately from whether the render
        // was queued.
        if (recordFiles.hasPath()) {
            pendingPhases.add(8);
            pendingPhases.add(9);
        }

        //Final step, sync data
        pendingPhases.add(12);
    }

    /**
     * Deletes the uploaded audio by its url when phase 4 has stored one. The result is ignored.
     */
    void releaseUploadedFile() {
        String recordUrl = recording.url;
        if (recordUrl != null && recordUrl.length() != 0) {
            UploadHelper.deleteByUrl(recording.url, new DeleteCallback() {
                @Override
                public void onDeleted(String errorMessage) {

                }
            });
        }
    }

    /**
     * Called from cancelUpload from phase 3 on. It deletes the uploaded audio, then the server
     * record. On success, a ValueHolder with code 1 and the returned record is posted on EventBus.
     */
    void saveDraft() {
        releaseUploadedFile();

        ServerApi2.RecordCallback recordCallback = new ServerApi2.RecordCallback() {
            @Override
            public void onRecord(Record record, String errorMessage) {
                if (errorMessage != null) {
                    return;
                }

                EventBus.getDefault().post(new ValueHolder(1, record));
            }
        };
        ServerApi2.deleteRecord(uploaderActivity, recording, recordCallback);
    }

    /**
     * Asks for the duet invitation message before uploading. OK hides the form, falls back to the
     * default message when the text is empty, and starts the queue as submitRecord does. Cancel
     * keeps the form. The dialog requests the soft keyboard when shown.
     */
    void showDuetNameDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(uploaderActivity);
        alert.setTitle(uploaderActivity.getResources().getString(R.string.duet_message));
        // Set an EditText view to get user input
        final EditText input = new EditText(uploaderActivity);
        input.setSingleLine();
        input.requestFocus();
        alert.setView(input);
        alert.setPositiveButton(uploaderActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                findViewById(R.id.form_edit_record).setVisibility(View.INVISIBLE);
                findViewById(R.id.frame_progress).setVisibility(View.VISIBLE);

                // Read when OK is pressed; syncRecordInfo sends it with the invitation in phase
                // 12.
                duetMessage = input.getText().toString();
                if (duetMessage.length() == 0)
                    duetMessage = uploaderActivity.getString(R.string.duet_message_default);

                try {
                    uploaderActivity.hideRightButton();

                    buildPhases();
                    advancePhase();
                    refreshOptionsMenu(uploaderActivity);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        alert.setNegativeButton(uploaderActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        Dialog dialog = alert.create();
        Window w = dialog.getWindow();
        // Requests the soft keyboard as soon as the dialog's window gets focus.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }


    /**
     * Marks the upload cancelled, stops a running selfie render, and deletes the local selfie and
     * thumbnail. From phase 3 on it runs saveDraft and finishes the activity. Earlier, it finishes
     * only when an encoder exists, after stopping it.
     */
    void cancelUpload() {
        this.cancelled = true;
        if (videoProcessor != null) {
            videoProcessor.cancel();

            videoProcessor = null;
        }
        // Local files are deleted before the phase check, so they are removed whichever branch
        // follows.
        recording.deleteSelfie();
        String thumbUrl = recordFiles.subtitle;
        if (thumbUrl != null)
            FileUtils.deleteFile(thumbUrl);


        // Phase 3 is where the server record is created, so from there on the remote record and
        // uploaded audio are deleted through saveDraft.
        if (currentPhase >= 3) {
            saveDraft();
            uploaderActivity.finish();
        } else {
            if (encoder != null) {
                encoder.stop();
                uploaderActivity.finish();
            }
        }
    }
    /* ---------------------------------- EVENTS ---------------------------------- */

    void onEncodeFinished(String out) {
        // Reached on the UI thread through FinishRunnable. A non-null out is the encoded file: its
        // size becomes audioFileSize for phase 4's check, the share row is shown unless
        // recording.type6 is 1, and the next phase runs. A null out deletes the selfie and does
        // not advance.
        setStatus("Encoding DONE");

        if (out != null) {
            audioPath = out;
            audioFileSize = FileUtils.getFileSize(audioPath);
            refreshOptionsMenu(uploaderActivity);

            if (recording.type6 != 1)
                findViewById(R.id.share_layout).setVisibility(View.VISIBLE);

            advancePhase();
        } else {
            discardRecord();
        }
    }

    /**
     * Retry reruns phase 1, which with pcmReady set only encodes the prepared PCM again.
     */
    void onEncodeError(String errorMessage) {
        setStatus("Encoding ERROR");
        showErrorDialog("Encoding error", errorMessage);
    }
    /* ---------------------------------- UTILITY ---------------------------------- */

    void setupNormalLayout() {
        ViewGroup formRecord = (ViewGroup) findViewById(R.id.form_edit_record);
        formRecord.removeView(findViewById(R.id.form_record_info_duet1));
        formView = formRecord;

        String recordSongTitle;
        if (recording.song.sourceType == 2
                || recording.isTypeOne()
                || recording.isMaster) {
            if (recording.isMaster || recording.isTypeOne())
                formRecord.findViewById(R.id.section_caption).setVisibility(View.GONE);
            formRecord.findViewById(R.id.recordThumbSection).setVisibility(View.GONE);
        } else {
            formRecord.findViewById(R.id.section_caption).setVisibility(View.VISIBLE);
            formRecord.findViewById(R.id.recordThumbSection).setVisibility(View.VISIBLE);
            setupThumbnail();
        }

        recordSongTitle = recording.song.name;

        if (!AppHelper.isEmptyOrNull(recording.name))
            recordSongTitle = recording.name;

        DialogHelper.writeEditText(recordSongTitle, R.id.edtNameRecord, this);
        DialogHelper.writeEditText("", R.id.edtCaption, this);

        final ImageView clearTile = (ImageView) findViewById(R.id.imgClearTitle);
        clearTile.setVisibility(View.VISIBLE);
        EditText text = (EditText) findViewById(R.id.edtNameRecord);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearTile.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                // Each title edit also updates the toolbar title.
                uploaderActivity.setToolbarTitle(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        clearTile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.writeEditText("", R.id.edtNameRecord, RecordUploadView.this);
            }
        });

        final ImageView clearCaption = (ImageView) findViewById(R.id.imgClearCaption);
        text = (EditText) findViewById(R.id.edtCaption);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearCaption.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        clearCaption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.writeEditText("", R.id.edtCaption, RecordUploadView.this);
            }
        });

        findViewById(R.id.rlPublic).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(uploaderActivity, null);
                publicIcon.setVisibility(View.VISIBLE);
                privateIcon.setVisibility(View.GONE);
                isPublic = true;
            }
        });

        findViewById(R.id.rlPrivate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(uploaderActivity, null);
                publicIcon.setVisibility(View.GONE);
                privateIcon.setVisibility(View.VISIBLE);
                isPublic = false;
            }
        });

        // The icons are looked up after the row listeners above, which only read them when tapped.
        privateIcon = (ImageView) findViewById(R.id.imgPrivate);
        publicIcon = (ImageView) findViewById(R.id.imgPublic);
        privateIcon.setVisibility(View.GONE);
        publicIcon.setVisibility(View.GONE);
        // Record.defaultSecurityLevel shows as public and any other level as private, the reverse
        // of how readFormInput turns isPublic back into a level.
        if (recording.security == Record.defaultSecurityLevel) {
            privateIcon.setVisibility(View.GONE);
            publicIcon.setVisibility(View.VISIBLE);
            isPublic = true;
        } else {
            privateIcon.setVisibility(View.VISIBLE);
            publicIcon.setVisibility(View.GONE);
            isPublic = false;
        }

        formRecord.forceLayout();
    }

    /**
     * Removes the normal form. formView becomes the duet form's record_property section, so
     * readFormInput and validateTitle read edtNameRecord1 from it. The title starts as the song
     * name, and the privacy rows and icons mirror the normal layout under their 1-suffixed ids.
     */
    void setupDuetLayout() {
        ViewGroup formRecord = (ViewGroup) findViewById(R.id.form_edit_record);
        formRecord.removeView(findViewById(R.id.form_record_info_normal));

        ViewGroup duetLayout = (ViewGroup) formRecord.findViewById(R.id.form_record_info_duet1);
        final View recordCaption = duetLayout.findViewById(R.id.record_property);
        formView = recordCaption;

        final CheckBox imgAutoInvite = (CheckBox) duetLayout.findViewById(R.id.imgAutoInvite);
        // The auto-invite flag is read from the local config, defaulting to true, and copied to
        // the current profile. Each checkbox change writes it to both and saves the config file.
        boolean isMemberInviteFriend = AppConfig.getLocalConfig().readFlagOr("Is_Auto_Invite", true);
        AppConfig.getCurrentProfile().user.autoInvite = isMemberInviteFriend;
        imgAutoInvite.setChecked(AppConfig.getCurrentProfile().user.autoInvite);
        imgAutoInvite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppConfig.getCurrentProfile().user.autoInvite = imgAutoInvite.isChecked();
                AppConfig.getLocalConfig().putBoolean(imgAutoInvite.isChecked(), "Is_Auto_Invite");
                AppConfig.saveLocalConfigFile();
            }
        });
        // The friend list is initialised with a null second argument and given the view to show
        // when offline.
        final InviteFriendsForDuetView duetInvite = (InviteFriendsForDuetView) duetLayout.findViewById(R.id.select_duet_friend_list);
        duetInvite.init(uploaderActivity, null);
        duetInvite.setOfflineView(duetLayout.findViewById(R.id.select_duet_friend_list_Offline));

        DialogHelper.writeEditText(recording.song.name, R.id.edtNameRecord1, recordCaption);

        final ImageView clearTile = (ImageView) recordCaption.findViewById(R.id.imgClearTitle1);
        clearTile.setVisibility(View.VISIBLE);
        EditText text = (EditText) recordCaption.findViewById(R.id.edtNameRecord1);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearTile.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                uploaderActivity.setToolbarTitle(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        recordCaption.findViewById(R.id.imgClearTitle1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.writeEditText("", R.id.edtNameRecord1, recordCaption);
            }
        });

        formView.findViewById(R.id.rlPublic1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(uploaderActivity, null);
                publicIcon.setVisibility(View.VISIBLE);
                privateIcon.setVisibility(View.GONE);
                isPublic = true;
            }
        });

        formView.findViewById(R.id.rlPrivate1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(uploaderActivity, null);
                publicIcon.setVisibility(View.GONE);
                privateIcon.setVisibility(View.VISIBLE);
                isPublic = false;
            }
        });

        privateIcon = (ImageView) formView.findViewById(R.id.imgPrivate1);
        publicIcon = (ImageView) formView.findViewById(R.id.imgPublic1);
        privateIcon.setVisibility(View.GONE);
        publicIcon.setVisibility(View.GONE);
        if (recording.security == Record.defaultSecurityLevel) {
            privateIcon.setVisibility(View.GONE);
            publicIcon.setVisibility(View.VISIBLE);
            isPublic = true;
        } else {
            privateIcon.setVisibility(View.VISIBLE);
            publicIcon.setVisibility(View.GONE);
            isPublic = false;
        }

        formRecord.forceLayout();
    }

    /**
     * Only deletes the recording's selfie; the server record and uploaded files are left alone.
     */
    void discardRecord() {
        recording.deleteSelfie();
    }

    /**
     * Source type 2 gets no thumbnail. A locally picked thumbnail is shown from its file.
     * Otherwise the first of the recording's image urls, if any, is loaded with the selrovex cover
     * as placeholder.
     */
    void setupThumbnail() {
        if (recording.song.sourceType == 2) {
            if (findViewById(R.id.recordThumbSection) != null)
                findViewById(R.id.recordThumbSection).setVisibility(GONE);
            return;
        }
        if (this.recordFiles.subtitle != null) {
            final ImageView recordThumbView = (ImageView) findViewById(R.id.recordThumbImage);
            findViewById(R.id.recordThumbSection).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.hideKeyboard(uploaderActivity, null);
                    showThumbPicker();
                }
            });
            recordThumbView.setImageURI(Uri.fromFile(new File(recordFiles.subtitle)));
        } else {
            Vector<String> urls = this.recording.collectImageUrls();
            if (urls.size() > 0) {
                String url = urls.firstElement();
                if (url != null) {
                    // The sanitized url is the Glide cache signature, so each distinct url gets
                    // its own cache entry.
                    String signature = AppHelper.sanitizeFileName(url);
                    ImageView imageView = (ImageView) findViewById(R.id.recordThumbImage);
                    if (imageView != null) {
                        // In this branch the image itself, not the section, opens the picker.
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showThumbPicker();
                            }
                        });
                    }

                    // Loads through the application's Glide instance, so the request is tied to
                    // the application rather than this view.
                    Glide.with(BaseApplication.getInstance()).load(url)
                            .apply(new RequestOptions().placeholder(R.drawable.selrovex_cover).signature(new ObjectKey(signature))).into(imageView);
                }
            }
        }
    }

    /**
     * Stores the cropped image as recordFiles.subtitle, which buildPhases checks to queue phases 6
     * and 7, and shows it in the thumbnail view.
     */
    public void setRecordThumbnail(String croppedImagePath) {
        recordFiles.subtitle = croppedImagePath;
        thumbnailUri = Uri.fromFile(new File(croppedImagePath));
        ((ImageView) findViewById(R.id.recordThumbImage)).setImageURI(Uri.fromFile(new File(recordFiles.subtitle)));
    }


    /**
     * The share buttons act only after the upload is done. Facebook and share-more go to their
     * helpers. The gift button opens the invite-friend screen, first through confirmPublicRecord
     * when recording.isPublic() is true, where it also tracks the record for comments and shows a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (!uploadDone) {
            Toast.makeText(uploaderActivity, uploaderActivity.getResources().getString(R.string.notice_uploading_process), Toast.LENGTH_LONG).show();
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.facebook_share_layout) {
            shareToFacebook(this.recording, uploaderActivity, null);
        } else if (viewId == R.id.imgGift) {
            if (recording.isPublic()) {
                ShareCallback cb = new ShareCallback() {
                    @Override
                    public void onResult(Record sharedRecord, String errorMessage, boolean strange) {
                        if (!strange) {
                            if (errorMessage == null) {
                                CommentTracker.getInstance().track(sharedRecord);
                                AccountsCallback accountsCallback = new AccountsCallback() {
                                    @Override
                                    public void onAccountsLoaded(Vector<UserProfile> accounts) {

                                    }
                                };
                                ActivityInviteFriend.startWithCallback(uploaderActivity, sharedRecord, accountsCallback);
                                ToastHelper.showErrorToast(uploaderActivity, MainActivity.getInstance().getResources().getString(R.string.message_succeed));
                            } else {
                                // Puts back the level that confirmPublicRecord replaced, as
                                // shareToFacebook does after a failed update.
                                recording.security = Record.publicSecurityLevel;
                                ToastHelper.showSuccessToast(uploaderActivity, errorMessage);
                            }
                        }
                    }
                };
                confirmPublicRecord(this.recording, uploaderActivity, cb);
            } else {
                AccountsCallback accountsCallback = new AccountsCallback() {
                    @Override
                    public void onAccountsLoaded(Vector<UserProfile> accounts) {

                    }
                };
                ActivityInviteFriend.startWithCallback(uploaderActivity, this.recording, accountsCallback);
            }
        } else if (viewId == R.id.imgShareMore) {
            shareViaIntent(this.recording, uploaderActivity);
        }
    }

    /**
     * Posts the update to the UI thread so phases can call it from any callback; exceptions from
     * the progress view are swallowed.
     */
    void setProgress(final float progress, final String loadingStatus) {
        uploaderActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String.format("Progress: %.1f", progress * 100);
                    progressView.setProgress(progress, loadingStatus);
                } catch (Throwable t) {
                }
            }
        });
    }

    void setStatus(String status) {

        AppHelper.logError("-----Uploader: " + status);
    }

    /**
     * Last step of phase 3. It fills a missing name from the song name, a null caption with "",
     * and empty genre and artist objects, then posts the record with type 20 for isTypeOne, 22 for
     * isTypeTwo and 10 otherwise. Success advances to phase 4.
     */
    void saveRecordToServer() {
        if (cancelled)
            return;

        if (recording.name == null || recording.name.length() == 0) {
            recording.name = recording.song.name;
        }
        if (recording.caption == null) {
            recording.caption = "";
        }
        if (recording.song.genre == null) {
            recording.song.genre = new Gift();
        }
        if (recording.song.artist == null) {
            recording.song.artist = new EffectInfo();
        }
        int type = 10;
        try {
            if (recording.isTypeOne()) {
                type = 20;
            } else if (recording.isTypeTwo()) {
                type = 22;
            }
            ServerApi2.ActionCallback2 actionCallback = new ServerApi2.ActionCallback2() {
                @Override
                public void onActionDone(SessionManager session, int event, BaseModel obj, String errorMessage) {
                    if (errorMessage == null) {
                        advancePhase();
                    } else {
                        showErrorDialog(getContext().getString(R.string.uploader_failed), errorMessage);
                    }
                }
            };
            ServerApi2.sendPostObject(uploaderActivity, AppConfig.getCurrentProfile(), type, recording, actionCallback);
        } catch (Throwable t) {
            showErrorDialog(getContext().getString(R.string.uploader_failed), t.getMessage());
        }

        // A pending positive latency value is uploaded only for isTypeZero and isTypeOne
        // recordings and then reset to 0, so the same value is not sent with a later record. It
        // runs right after the post request is issued, whatever its outcome.
        if (LatencyManager.syncValue > 0 && LatencyManager.latencyMs > 0) {
            if (recording.isTypeZero() || recording.isTypeOne()) {
                LatencyManager.uploadLatencySync(((int) LatencyManager.latencyMs), LatencyManager.syncValue);
                LatencyManager.syncValue = 0;
            }
        }
    }

}
