/*
 * Shows a song gift card whose background image is downloaded from the current theme, then lays an
 * avatar, a sender line, a song name and an editable wish over it, scaling each frame from the
 * card's 320 by 520 design grid to the screen. The user can swap the avatar through a crop picker,
 * edit the sender name and song in a dialog, and type the wish after a fixed pen prefix. Tapping
 * done validates the fields, opens a friend picker, uploads the picked photo if there is one, and
 * posts the card with the chosen recipients while a progress indicator tracks it. Order matters:
 * onCreate sets up the toolbar and starts the download, and layoutCard runs only after the bitmap
 * arrives, creating the views and the handler that sending later reads.
 */
package com.tortefen.mykara.gift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.customview.JustifiedEditText;
import com.tortefen.mykara.findfriend.ActivityInviteFriend;
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;
import com.tortefen.mykara.utils.progressCustom.ProgressIndicator;

import app.event.ValueHolder;
import app.friends.AccountsCallback;
import app.model2.BaseModel;
import app.model2.Card;
import app.model2.Postcard;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import app.net.UploadHelper;
import app.net.UploadListener;
import v9.AppConfig;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.TypefaceLoader;
import app.util2.HttpResponse;
import app.util2.UrlDownloader;

import imaging.ImageResizer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.bumptech.glide.Glide;

import app.comment.CommentTracker;
import uc.ThemeRepository;

import java.util.Vector;

/**
 * Click listener for the back, done and avatar views; taps on the avatar reach onClick because
 * layoutCard gives it the imgAvatar id and registers this activity on it.
 */
public class ViewCardActivity extends BaseActivity implements View.OnClickListener {

    private ImageView doneButton;
    private ImageView backButton;
    private RelativeLayout contentFrame;
    /**
     * Theme read once in initViews; every frame, font, color, background URL and default wish used
     * below comes from it.
     */
    private Card cardInfo;
    private LoadingDialog loadingDialog;
    private ProgressIndicator progressIndicator;
    private TextView titleView;
    /**
     * True if either a back or a front camera feature is reported; it gates only the camera row of
     * the picker menu.
     */
    private boolean hasCamera = false;
    private ImageView backgroundImage;
    private RelativeLayout toolbar;

    /**
     * Request code shared by both picker launches and checked in onActivityResult.
     */
    private final int pickerRequestCode = 1;
    /**
     * Kept current by a global layout listener on the toolbar and subtracted from the screen
     * height in layoutCard; it stays 0 until the toolbar has been laid out once.
     */
    private int toolbarHeight = 0;
    /**
     * Created in layoutCard and used by sendCard to delay dismissing the indicator, so a
     * successful send relies on layoutCard having run first.
     */
    private Handler handler;

    /**
     * Design-space frames copied from cardInfo in layoutCard; their coordinates are in the 320 by
     * 520 grid that layoutCard scales to pixels.
     */
    private Rect messageRect;
    private Rect songRect;

    /**
     * Recipients of the card; null until the friend picker or an event supplies them, and read by
     * sendCard.
     */
    private Vector<UserProfile> selectedFriends = null;

    private Rect senderRect;

    private Rect avatarRect;

    private ImageView avatarView;
    private TextView senderLabel;
    private TextView songNameView;
    /**
     * Wish editor; the input filter set in layoutCard keeps its text starting with editPrefix, and
     * sendCard drops that many characters to get the wish.
     */
    TextView messageView;
    /**
     * Placed before the sender line and the wish to mark them as editable; its length is what
     * sendCard strips from the wish.
     */
    private String editPrefix = "✎ ";// pen icon
    /**
     * Bare sender name without the prefix or the sent-a-song suffix; set from the profile in
     * layoutCard, replaced by the edit dialog, and sent as Postcard.senderName.
     */
    String senderName;

    /**
     * Reads the current theme, probes for cameras, shows a cancelable loading dialog and wires the
     * toolbar buttons; it must run after setContentView because it looks views up by id.
     */
    private void initViews() {
        this.cardInfo = ThemeRepository.getInstance().getCurrentTheme();

        this.hasCamera = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        loadingDialog = new LoadingDialog(this);
        // The returned instance replaces the field, and it is this one that the cancel listener
        // and the later dismiss calls act on.
        loadingDialog = loadingDialog.showNewLoading(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Read by the download callbacks in onCreate, so a late success or error after
                // cancelling does nothing more.
                cancelled = true;
                finish();
            }
        });

        progressIndicator = ProgressIndicator.create(this);
        progressIndicator = progressIndicator.setLabel(getResources().getString(R.string.sending) + "... ");
        // Created here but only added to contentFrame in layoutCard; FIT_XY stretches the
        // background over the whole frame whatever its aspect ratio.
        backgroundImage = new ImageView(this);
        backgroundImage.setAdjustViewBounds(true);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        contentFrame = this.findViewById(R.id.frame);
        //get toolbar height
        toolbar = this.findViewById(R.id.include_bar);
        ViewTreeObserver vto = toolbar.getViewTreeObserver();
        // Fires on every layout pass and is never removed, so toolbarHeight follows the toolbar's
        // latest height.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                toolbarHeight = toolbar.getHeight();
            }
        });
        //init back button and done button
        titleView = this.findViewById(R.id.tvTitle);
        titleView.setText(this.cardInfo.name);
        backButton = this.findViewById(R.id.imgBack);
        doneButton = this.findViewById(R.id.imgDone);
        doneButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

    }

    /**
     * Builds the Postcard from the current views and state and posts it; photoUrl is the uploaded
     * avatar URL, or null when no photo was picked. uploadImage calls it after an upload succeeds,
     * or directly when there is no image.
     */
    private void sendCard(String photoUrl) {
        Postcard card = new Postcard();
        card.card = this.cardInfo;
        card.recipients = selectedFriends;
        // The receiver name is the localized string for "you", not the name of any selected
        // friend.
        card.receiverName = this.getResources().getString(R.string.you);
        card.record = CommentTracker.getInstance().getCurrent();
        card.sender = AppConfig.getCurrentProfile().user;
        card.songName = songNameView.getText().toString();
        // Drops the pen prefix: for a wish shown as "✎ Happy day" the prefix length 2 is removed
        // and "Happy day" is sent.
        card.wishContent = messageView.getText().toString().substring(editPrefix.length());
        card.senderName = senderName;
        card.senderPhotoUrl = photoUrl;
        // On success the indicator jumps to 100 and is dismissed 250 ms later together with the
        // success toast; on failure it closes at once and the server message is shown.
        ServerApi2.sendPostObject(null, AppConfig.getCurrentProfile(), 9, card, new ServerApi2.ActionCallback2() {
            @Override
            public void onActionDone(SessionManager session, int statusCode, BaseModel result, String message) {
                Log.wtf("PUSH", message);
                if (message == null) {//null means success
                    progressIndicator.setProgress(100);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressIndicator.dismiss();
                            ToastHelper.showSuccessToast(ViewCardActivity.this, getString(R.string.message_succeed));
                        }
                    }, 250);
                } else {
                    progressIndicator.dismiss();
                    ToastHelper.showErrorToast(ViewCardActivity.this, message);
                }
            }
        });
    }

    //show edit username dialog
    private void showEditDialog() {
        // Builds a two-field dialog prefilled with the current sender name and song; OK writes
        // both back, and Cancel leaves them unchanged. Length filters cap the name at 10
        // characters and the song at 30.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout editBox = new LinearLayout(this);
        editBox.setOrientation(LinearLayout.VERTICAL);
        final EditText nameInput = new EditText(this);
        final EditText songInput = new EditText(this);
        nameInput.setSingleLine();
        songInput.setSingleLine();
        nameInput.setHint(getResources().getString(R.string.hint_username_dialog));
        songInput.setHint(getResources().getString(R.string.hint_songname_dialog));
        String editedSender = senderName;
        nameInput.setText(editedSender);
        songInput.setText(songNameView.getText().toString());
        nameInput.requestFocus();
        // Puts the cursor after the prefilled text so typing appends to it.
        nameInput.setSelection(editedSender.length());// move to end
        songInput.setSelection(songNameView.getText().length());
        editBox.addView(nameInput);
        editBox.addView(songInput);
        builder.setView(editBox);
        //set max length of edittext
        int maxLengthName = 10;
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthName)});
        int maxLengthSong = 30;
        songInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthSong)});
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String editedSong = songInput.getText().toString();
                // senderName keeps the bare name for sending, while the label gets the prefix and
                // suffix around it, in the same format that layoutCard builds.
                senderName = nameInput.getText().toString();
                String editedSender = editPrefix + senderName + getResources().getString(R.string.sent_you_a_song);
                senderLabel.setText(editedSender);
                songNameView.setText(editedSong);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Sets the indicator's scale to 100 to match the percentages set by uploadImage and sendCard,
     * then starts the upload path only when online; offline it shows a toast and nothing is sent.
     */
    private void startSending() {
        progressIndicator.setMaxProgress(100);
        Handler handler = new Handler();
        if (NetworkUtils.isConnected(this)) {
            uploadImage();
        } else {
            ToastHelper.showErrorToast(this, this.getResources().getString(R.string.internet_offline));
        }
    }

    /**
     * Bottom sheet with camera, library and cancel rows; tapping outside does not close it, only a
     * row does. Both picker rows launch ImagePickerActivity in crop mode with the same request
     * code and differ only in EXTRA_TYPE_PICKER.
     */
    private void showImagePicker() {
        ViewHolder customView = new ViewHolder(R.layout.menu_take_photo_gift);
        final DialogPlus menu = DialogPlus.newDialog(this)
                .setContentHolder(customView).setGravity(Gravity.BOTTOM).setCancelable(false).setExpanded(true).create();
        View takePhoto = menu.findViewById(R.id.lnFromCamera);

        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                // The picker starts 100 ms after the posting, while the menu is dismissed right
                // away below.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Without a camera only a toast is shown and no picker opens.
                        if (hasCamera) {
                            Intent intent = new Intent(ViewCardActivity.this, ImagePickerActivity.class);
                            intent.putExtra("EXTRA_TYPE_PICKER", 2);
                            intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
                            startActivityForResult(intent, pickerRequestCode);
                        } else {
                            ToastHelper.showErrorToast(ViewCardActivity.this, "Your device doesn't have a camera!");
                        }
                    }
                }, 100);
                menu.dismiss();
            }

        });

        View takeFromLibrary = menu.findViewById(R.id.lnFromLib);
        takeFromLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(ViewCardActivity.this, ImagePickerActivity.class);
                        intent.putExtra("EXTRA_TYPE_PICKER", 1);
                        intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
                        startActivityForResult(intent, pickerRequestCode);
                    }
                }, 100);
                menu.dismiss();
            }
        });

        View cancelTakePhoto = menu.findViewById(R.id.lnCancel);
        cancelTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
            }
        });
        menu.show();
    }

    /**
     * Path of the last cropped image from onActivityResult; null or empty means the card goes
     * without a photo.
     */
    String imagePath = null;

    /**
     * upload image if it exists
     */
    private void uploadImage() {
        // Runs on the UI thread so it can touch views; onError posts its own UI work back through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imagePath != null && imagePath.length() > 0) {
                    //disable when uploading
                    for (int i = 0; i < contentFrame.getChildCount(); i++) {
                        View v = contentFrame.getChildAt(i);
                        v.setFocusable(false);
                    }
                    String extra = imagePath;
                    // Called with the same path as both source and target and a 300 by 300 bound,
                    // before the upload reads that path.
                    ImageResizer.resize(extra, imagePath, 300, 300);
                    String path = imagePath;
                    try {
                        UploadHelper.uploadPostcard(AppConfig.getCurrentProfile(), path, new UploadListener() {
                            @Override
                            public void onError(int id, String error) {
                                Log.wtf("ERRORr", error);
                                final String message = error;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressIndicator.dismiss();
                                        ToastHelper.showErrorToast(ViewCardActivity.this, message);
                                    }
                                });
                            }

                            @Override
                            public void onProgress(int id, long count, long total) {
                                // Maps the bytes sent onto 0 to 99, so 100 is reached only after
                                // sendCard succeeds; 512 of 1024 bytes gives 0.5 × 99 = 49.5,
                                // shown as 49.
                                progressIndicator.setProgress((int) (((double) count) / ((double) total) * 99));
                            }

                            @Override
                            public void onSuccess(int id, String url) {
                                //send image uri to server
                                Log.wtf("URL", url);
                                // The uploaded URL becomes the card's senderPhotoUrl.
                                ViewCardActivity.this.sendCard(url);
                            }
                        });
                    } catch (Throwable ignore) {
                        Log.wtf("ERROR", ignore.getMessage());
                    }
                } else {
                    // No picked image, so the card is posted without a photo URL.
                    sendCard(null);
                }

            }
        });
    }

    /**
     * Set when the loading dialog is cancelled, reset to false in onCreate, and read by the
     * background download callbacks.
     */
    boolean cancelled;

    /**
     * Shows mess and returns false for an empty value; any other value passes, including one made
     * only of spaces. value must be non-null, since its length is read.
     */
    private boolean validateField(String value, String mess) {
        if (value.length() == 0) {
            ToastHelper.showErrorToast(this, mess);
            return false;
        } else {
            return true;
        }
    }

    private boolean validateInputs(String username, String songName) {
        // The && short-circuits, so when both fields are empty only the first message is shown.
        return validateField(username, getResources().getString(R.string.no_gift_received)) &&
                validateField(songName, getResources().getString(R.string.no_gift_song));
    }

    /**
     * Posts the card layout 500 ms later on a new handler, which also becomes the field that
     * sendCard uses; it is called from the download success path once the background bitmap is
     * set.
     */
    private void layoutCard() {
        handler = new Handler();

        Runnable layoutRunnable = new Runnable() {

            @Override
            public void run() {
                //device display
                Display d = ViewCardActivity.this.getWindowManager().getDefaultDisplay();
                Point real = new Point();
                d.getSize(real);
                //deviceheight-status bar height: visible areas
                Rect rectangle = new Rect();
                Window window = ViewCardActivity.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                int statusBarHeight = rectangle.top;
                int physicWidth = real.x;
                // The height left for the card is the screen height minus the toolbar and the
                // status bar, where the status bar height is the top of the visible frame.
                int physicHeight = real.y - toolbarHeight - statusBarHeight;

                float WIDTH = 320;
                float HEIGHT = 520;
                // Scale factors from the 320 by 520 design grid to pixels, applied per axis so
                // frames stretch with the screen. A 1080 by 1920 screen with a 168 toolbar and a
                // 72 status bar gives 1680 px, ratio_w 3.375 and ratio_h about 3.23; a frame with
                // left 20 and width 100 gets a margin of 67 and a width of 337 after int
                // truncation.
                float ratio_w = physicWidth / WIDTH;
                float ratio_h = physicHeight / HEIGHT;

                messageRect = cardInfo.wishFrame;
                songRect = cardInfo.songFrame;
                senderRect = cardInfo.userFrame;
                avatarRect = cardInfo.photoFrame;

                // Each view gets its frame's scaled width and height, with its scaled left and top
                // as margins, so positions are measured from contentFrame's top left.
                RelativeLayout.LayoutParams lpAvatar = new RelativeLayout.LayoutParams((int) ((avatarRect.right - avatarRect.left) * ratio_w), (int) ((avatarRect.bottom - avatarRect.top) * ratio_h));
                avatarView = new ImageView(ViewCardActivity.this);
                // This id routes taps to onClick, which opens the image picker.
                avatarView.setId(R.id.imgAvatar);
                avatarView.setOnClickListener(ViewCardActivity.this);
                // Starts with the theme's photo; onActivityResult later loads the cropped image
                // into this same view.
                Glide.with(BaseApplication.getInstance()).load(cardInfo.photoUrl).into(avatarView);
                lpAvatar.leftMargin = (int) (avatarRect.left * ratio_w);
                lpAvatar.topMargin = (int) (avatarRect.top * ratio_h);

                RelativeLayout.LayoutParams lpWish = new RelativeLayout.LayoutParams((int) ((messageRect.right - messageRect.left) * ratio_w), (int) ((messageRect.bottom - messageRect.top) * ratio_h));

                messageView = new JustifiedEditText(ViewCardActivity.this);
                messageView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                messageView.setCursorVisible(true);
                messageView.setSingleLine();
                // The fixed height pins the box to the wish frame, and with horizontal scrolling
                // off the single line wraps to it.
                messageView.setHeight((int) ((messageRect.bottom - messageRect.top) * ratio_h));
                messageView.setHorizontallyScrolling(false);
                messageView.setBackground(null);
                String wish = editPrefix + cardInfo.wishContent;
                messageView.setText(wish);

                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardInfo.wishFontSize);
                messageView.setTextColor(cardInfo.wishFontColor);
                Typeface wishTypeface = loadFont(cardInfo.wishFontName);
                messageView.setTypeface(wishTypeface);
                messageView.setImeOptions(EditorInfo.IME_ACTION_DONE);


                //make immune delete prefix
                messageView.setFilters(new InputFilter[]{new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Any edit that starts inside the prefix is undone by returning the
                        // replaced text itself. With prefix length 2, deleting the space at index
                        // 1 gives dstart 1 and dend 2 and returns " ", so the space stays; typing
                        // at index 0 gives dstart 0 and dend 0 and returns an empty string, so
                        // nothing is inserted. Returning null accepts edits after the prefix
                        // unchanged.
                        if (dstart < editPrefix.length()) {
                            return dest.subSequence(dstart, dend);
                        } else {
                            return null;
                        }
                    }
                }});

                lpWish.leftMargin = (int) (messageRect.left * ratio_w);
                lpWish.topMargin = (int) (messageRect.top * ratio_h);

                // Width comes from the frame while height wraps the text; the label shows one line
                // with an end ellipsis.
                RelativeLayout.LayoutParams lpUsername = new RelativeLayout.LayoutParams((int) ((senderRect.right - senderRect.left) * ratio_w), RelativeLayout.LayoutParams.WRAP_CONTENT);
                senderLabel = new TextView(ViewCardActivity.this);
                senderLabel.setGravity(Gravity.TOP | Gravity.RIGHT);
                senderLabel.setCursorVisible(false);
                senderLabel.setMaxLines(1);
                senderLabel.setEllipsize(TextUtils.TruncateAt.END);
                senderLabel.setBackground(null);
                // The starting sender name is the signed-in user's username.
                senderName = AppConfig.getCurrentProfile().user.username;
                String sentSongText = getResources().getString(R.string.sent_you_a_song);
                String senderText = editPrefix + senderName + sentSongText;
                senderLabel.setText(senderText);

                senderLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardInfo.userFontSize);
                senderLabel.setTextColor(cardInfo.userFontColor);
                senderLabel.setPadding(0, 0, 0, 0);
                Typeface senderTypeface = loadFont(cardInfo.userFontName);
                senderLabel.setTypeface(senderTypeface);
                lpUsername.leftMargin = (int) (senderRect.left * ratio_w);
                lpUsername.topMargin = (int) (senderRect.top * ratio_h);

                RelativeLayout.LayoutParams lpSongName = new RelativeLayout.LayoutParams((int) ((songRect.right - songRect.left) * ratio_w), RelativeLayout.LayoutParams.WRAP_CONTENT);
                songNameView = new TextView(ViewCardActivity.this);
                songNameView.setGravity(Gravity.TOP | Gravity.RIGHT);
                songNameView.setCursorVisible(false);
                songNameView.setMaxLines(1);
                songNameView.setEllipsize(TextUtils.TruncateAt.END);
                songNameView.setMovementMethod(null);
                songNameView.setBackground(null);
                // The song name defaults to the current item from CommentTracker, which is also
                // the record that sendCard attaches to the card.
                String songName = CommentTracker.getInstance().getCurrent().name;
                songNameView.setText(songName);

                songNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardInfo.songFontSize);
                songNameView.setTextColor(cardInfo.songFontColor);
                songNameView.setPadding(0, 0, 0, 0);
                Typeface songTypeface = loadFont(cardInfo.songFontName);
                songNameView.setTypeface(songTypeface);

                // Tapping either the sender line or the song name opens the same dialog, which
                // edits both.
                senderLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditDialog();
                    }
                });

                songNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEditDialog();
                    }
                });

                lpSongName.leftMargin = (int) (songRect.left * ratio_w);
                lpSongName.topMargin = (int) (songRect.top * ratio_h);

                RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // Add order sets drawing order: the avatar goes first, so the full-frame
                // background is drawn over it, and the three text views go last, so they sit on
                // top of both.
                contentFrame.addView(avatarView, lpAvatar);
                contentFrame.addView(backgroundImage, lpRoot);
                contentFrame.addView(senderLabel, lpUsername);
                contentFrame.addView(songNameView, lpSongName);
                contentFrame.addView(messageView, lpWish);

                // The loading dialog stays up until the card views exist.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

            }
        };
        handler.postDelayed(layoutRunnable, 500);

    }

    /**
     * Returns the first file in assets/fonts whose name contains the requested name with all
     * whitespace removed; "Alex Brush" becomes "AlexBrush" and matches AlexBrush-Regular.ttf. A
     * file that loads as null is skipped, and no match, an asset listing error or a null name
     * falls back to the bundled AlexBrush-Regular.ttf.
     */
    private Typeface loadFont(String name) {

        try {
            String[] fontFiles = getAssets().list("fonts");
            if (fontFiles.length > 0) {
                for (int i = 0; i < fontFiles.length; i++) {
                    if (fontFiles[i].contains(name.replaceAll("\\s+", ""))) {
                        Typeface thisTypeFace = TypefaceLoader.loadTypeface(getApplicationContext(), "fonts/" + fontFiles[i]);
                        if (thisTypeFace != null) {
                            return thisTypeFace;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Typeface.createFromAsset(getResources().getAssets(), "fonts/AlexBrush-Regular.ttf");
    }

    /**
     * Called from the friend picker callback; a null or empty list is ignored, otherwise the list
     * becomes the recipients and sending starts. The indicator is shown only when online, as
     * startSending sends nothing offline.
     */
    void onFriendsSelected(Vector<UserProfile> vector) {
        if (vector != null && vector.size() > 0) {
            this.selectedFriends = vector;
            startSending();
            if (NetworkUtils.isConnected(this)) {
                progressIndicator.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only image picker results with RESULT_OK are used; a missing or empty cropped path keeps
        // the previous image.
        if (requestCode == pickerRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                ImagePickerActivity.PickerResult result = new ImagePickerActivity.PickerResult(data);
                String croppedPath = result.getCroppedImagePath();
                if (croppedPath != null && croppedPath.length() > 0) {
                    imagePath = croppedPath;
                    // Previews the new photo in place of the theme photo; the file itself is
                    // uploaded later by uploadImage.
                    Glide.with(BaseApplication.getInstance()).load(imagePath).into(avatarView);// show lastest image
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The imgAvatar case can occur only after layoutCard has added that view.
        switch (v.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;
            case R.id.imgAvatar:
                showImagePicker();
                break;
            case R.id.imgDone:
                // Checks the bare sender name and the song text, then rejects either one that
                // begins with a space, with its own message. When online, the friend picker opens
                // and its callback hands the chosen profiles to onFriendsSelected.
                boolean valid = validateInputs(senderName, songNameView.getText().toString());
                if (valid) {
                    String noSpecialChar = " ";
                    if (senderName.startsWith(noSpecialChar) ||
                            songNameView.getText().toString().startsWith(noSpecialChar)) {
                        ToastHelper.showErrorToast(this, getResources().getString(R.string.no_special_charaters));
                    } else {
                        if (NetworkUtils.isConnected(this)) {
                            ActivityInviteFriend.startWithCallback(this, CommentTracker.getInstance().getCurrent(), new AccountsCallback() {
                                @Override
                                public void onAccountsLoaded(Vector<UserProfile> profiles) {
                                    ViewCardActivity.this.onFriendsSelected(profiles);
                                }
                            });
                        } else {
                            ToastHelper.showErrorToast(this, this.getResources().getString(R.string.internet_offline));
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_single_image);
        // Registration here pairs with the unregister call in onDestroy and lets onEvent receive
        // ValueHolder events.
        EventBus.getDefault().register(this);
        initViews();
        // Reset before the download starts, so its callbacks begin with the flag cleared.
        this.cancelled = false;
        // Downloads the theme background; only a non-empty response that decodes to a bitmap
        // continues, and the bitmap is then set and the card laid out on the UI thread.
        UrlDownloader downloader = new UrlDownloader(this.cardInfo.background, new UrlDownloader.TransferCallback() {
            @Override
            public void onSuccess(UrlDownloader transfer, HttpResponse result) {
                if (!cancelled && result != null && result.getLength() > 0) {
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(result.getBytes(), 0, result.getLength());
                        if (bitmap != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        backgroundImage.setImageBitmap(bitmap);
                                        layoutCard();
                                    } catch (Throwable ignore) {
                                    }
                                }

                            });
                        }
                    } catch (Throwable ignore) {
                    }
                }
            }

            @Override
            public void onProgress(UrlDownloader transfer, HttpResponse result, int progress) {
                // Once cancelled, the next progress report stops the transfer.
                if (cancelled) transfer.cancel();
            }

            @Override
            public void onError(UrlDownloader transfer, String error) {
                // After cancelling, errors are dropped, since the activity is finishing.
                if (!cancelled) {
                    final String message = error;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            ToastHelper.showErrorToast(ViewCardActivity.this, message);
                        }
                    });
                }
            }
        });
        downloader.start();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(ValueHolder holder) {

        // Only events whose number is 5 are handled; their value is cast to a UserProfile and
        // becomes the single recipient before sending starts.
        if (holder.number == 5) {
            this.selectedFriends = new Vector<UserProfile>();
            this.selectedFriends.add((UserProfile) holder.value);
            startSending();
            progressIndicator.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
