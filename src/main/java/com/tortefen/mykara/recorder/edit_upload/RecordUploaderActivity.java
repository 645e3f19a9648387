/*
 * Hosts the post-recording flow as a stack of panels in the main frame: it starts with a
 * GoodJobView for the record handed over through the AppConfig session store. Each pushView or
 * popView changes the stack and then refreshes the toolbar title, the left and right buttons, the
 * back arrow and the options menu for the new top panel's type. The activity owns the single clap
 * MediaPlayer and a main-thread Handler that panels use for delayed work. A static `instance`
 * exposes the live activity and is cleared when it exits.
 */
package com.tortefen.mykara.recorder.edit_upload;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.views.RecorderPanel;

import app.model.RecordItem;
import app.model2.Record;
import v9.AppConfig;
import app.system.AppUtils;
import app.system.ThumbIndexCache;
import app.util.ThemeHelper;
import app.util2.AppHelper;

import java.util.Vector;

public class RecordUploaderActivity extends BaseActivity {

    /**
     * Set in onCreate. It is cleared in onDestroy only if it still points to this object, and also
     * on the back paths that leave the activity.
     */
    static RecordUploaderActivity instance;
    ViewGroup playerActionBar;
    ViewGroup actionBarFrame;

    /**
     * The last element is the visible panel; every entry is also added as a child of the main
     * frame, so the two stay in step.
     */
    Vector<View> viewStack;

    /**
     * Taken from the top panel only when that panel returns a positive id; 0 means no menu is
     * inflated.
     */
    int optionMenuResourceId;
    MediaPlayer player;

    RecordItem recordInfo;
    Handler handler;
    private RecordUploadView uploadView;

    public static Activity getInstance() {
        return instance;
    }

    /**
     * The record travels through the session store rather than the intent, and onCreate reads it
     * back under the same "uploadingRecord" key, so the value must be stored before the activity
     * starts.
     */
    public static void start(PlayerActivity activity, RecordItem record) {
        Intent intent = new Intent(activity, RecordUploaderActivity.class);
        AppConfig.putSessionValue("uploadingRecord", record);
        activity.startActivity(intent);
    }

    /**
     * Strips at most one leading "[Karaoke]"/"[karaoke]" tag and then at most one "(Karaoke)",
     * "(karaoke)", "Karaoke - " or "karaoke - " prefix, then trims; for example, "Karaoke - Hello"
     * becomes "Hello". A null or empty value leaves the current title unchanged.
     */
    @Override
    public void setToolbarTitle(String value) {
        if (value != null && value.length() > 0) {
            value = value.trim();
            //Process Karaoke data
            if (value.indexOf("[Karaoke]") == 0) {
                // 9 is the length of "[Karaoke]"; the second check runs on the untrimmed rest, so
                // "[Karaoke] (Karaoke) X" keeps its "(Karaoke)".
                value = value.substring(9);
            } else if (value.indexOf("[karaoke]") == 0) {
                value = value.substring(9);
            }

            if (value.indexOf("(Karaoke)") == 0) {
                value = value.substring(9);
            } else if (value.indexOf("(karaoke)") == 0) {
                value = value.substring(9);
            } else if (value.indexOf("Karaoke - ") == 0) {
                // 10 is the length of "Karaoke - " including the trailing space.
                value = value.substring(10);
            } else if (value.indexOf("karaoke - ") == 0) {
                value = value.substring(10);
            }

            value = value.trim();

            final TextView tv = (TextView) actionBarFrame.findViewById(R.id.actionbar_title);
            tv.setSelected(true);
            tv.setText(value);
        }
    }

    /**
     * Confirming stops any playback and finishes the activity; cancelling only closes the dialog.
     */
    void confirmDiscard() {

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle("");
        dlg.setMessage(getResources().getString(R.string.action_discard_record_confirm));

        dlg.setNegativeButton(getResources().getString(R.string.action_cancel), null);

        final Activity self = this;
        dlg.setPositiveButton(getResources().getString(R.string.action_discard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopPlayer();
                self.finish();
            }
        });

        dlg.show();
    }

    /**
     * When the stack is not empty the argument is replaced by the current top, so the loop stops
     * after one pass and exactly the top panel is removed and dismissed. The new top then gets its
     * toolbar actions and menu.
     */
    void removeViewsUntil(View topView) {

        if (viewStack.size() > 0) {
            topView = viewStack.lastElement();
        }

        if (viewStack.contains(topView)) {
            View subView;

            do {
                subView = viewStack.lastElement();
                viewStack.removeElementAt(viewStack.size() - 1);
                getMainFrame().removeView(subView);
            } while (subView != topView);

            if (subView instanceof RecorderPanel) {
                ((RecorderPanel) subView).dismiss();
            }
        }

        if (viewStack.size() > 0) {
            View newTopView = viewStack.lastElement();
            if (newTopView instanceof RecorderPanel) {
                if (newTopView instanceof RecordUploadView) {
                    setupUploadActions();
                } else if (newTopView instanceof GoodJobView) {
                    setupDoneActions();
                }

                int resId = ((RecorderPanel) newTopView).getOptionMenuResourceID();
                if (resId > 0) {
                    optionMenuResourceId = resId;
                    invalidateOptionsMenu();
                }
            }
        }

        // The back arrow is shown only when there is a panel underneath to return to.
        actionBarFrame.findViewById(R.id.actionbar_back).setVisibility(viewStack.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        refreshTopView();
    }

    /**
     * On confirm the record's duration is reset to 0 before recording is launched again with
     * startWithSelfie, and this activity then finishes.
     */
    void confirmRestart() {

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle("");
        dlg.setMessage(getResources().getString(R.string.action_restart_singing_confirm));

        dlg.setNegativeButton(getResources().getString(R.string.action_cancel), null);

        final RecordUploaderActivity self = this;
        dlg.setPositiveButton(getResources().getString(R.string.action_restart), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopPlayer();

                Record item = recordInfo.record;
                item.duration = 0;

                PlayerActivity.startWithSelfie(self, item);
                self.finish();
            }
        });

        dlg.show();
    }

    public ViewGroup getActionBarFrame() {
        return actionBarFrame;
    }

    public ImageView getBackButton() {
        return actionBarFrame.findViewById(R.id.actionbar_back);
    }

    /**
     * Returns null instead of throwing when no panel has been pushed.
     */
    View getTopView() {
        if (viewStack.size() > 0) {
            return viewStack.lastElement();
        }

        return null;
    }

    public ImageView getLeftButton() {
        return actionBarFrame.findViewById(R.id.actionbar_left);
    }

    public ViewGroup getMainFrame() {
        return findViewById(R.id.main_frame);
    }

    public ImageView getRightButton() {
        return actionBarFrame.findViewById(R.id.actionbar_right);
    }

    /**
     * When nothing has focus, a new view is used so there is still a view to ask for a window
     * token.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentVew = this.getCurrentFocus();

        if (currentVew == null) {
            currentVew = new View(this);
        }

        inputManager.hideSoftInputFromWindow(currentVew.getWindowToken(), 0);
    }

    /**
     * Any earlier player is stopped and released first, so at most one player is held. The asset
     * is opened with its offset and length because openFd points into the packaged file. Errors
     * are printed and swallowed, and a half-set-up player is left for stopPlayer to release.
     */
    public void playClap() {
        try {
            stopPlayer();
            player = new MediaPlayer();
            AssetFileDescriptor descriptor = this.getAssets().openFd("clap.mp3");
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The descriptor can be closed straight after setDataSource, in the finally block,
                // whether or not that call succeeded.
                descriptor.close();
            }

            player.prepare();
            player.start();
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * The layout for the result panel: restart on the left, delete on the right and no back arrow.
     * Errors thrown from the confirm dialogs are swallowed.
     */
    public void setupDoneActions() {
        getLeftButton().setVisibility(View.VISIBLE);
        getRightButton().setVisibility(View.VISIBLE);
        getBackButton().setVisibility(View.INVISIBLE);

        getLeftButton().setImageResource(R.drawable.record_done_restart);
        getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    confirmRestart();
                } catch (Throwable err) {
                }
            }
        });

        getRightButton().setImageResource(R.drawable.record_done_delete);
        getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    confirmDiscard();
                } catch (Throwable err) {
                }
            }
        });
    }

    /**
     * Called only when the top panel is a RecordUploadView, which the cast relies on. The cached
     * reference is also used by onActivityResult. The upload button submits only once the panel
     * reports isFinished.
     */
    public void setupUploadActions() {
        getLeftButton().setVisibility(View.INVISIBLE);
        getRightButton().setVisibility(View.VISIBLE);
        getBackButton().setVisibility(View.VISIBLE);

        uploadView = (RecordUploadView) getTopView();
        getRightButton().setImageResource(R.drawable.record_upload_background);
        getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (uploadView.isFinished()) {
                        uploadView.submitRecord();
                    }

                } catch (Throwable err) {
                }
            }
        });
    }

    public void hideRightButton() {
        getRightButton().setVisibility(View.INVISIBLE);
    }

    /**
     * The handler is created in onCreate on the main thread, so posted runnables run on the UI
     * thread.
     */
    public void postDelayedTask(Runnable runnable, int milli) {
        handler.postDelayed(runnable, milli);
    }

    /**
     * Failures while stopping are swallowed, and player is always released and cleared.
     */
    public void stopPlayer() {
        try {
            if (player != null) {
                try {
                    player.stop();
                } finally {
                    player.release();
                    player = null;
                }
            }
        } catch (Throwable err) {

        }
    }

    /**
     * Expects at least one panel, because Vector.lastElement throws on an empty stack. The upload
     * panel is titled with the "save" string, and the result panel with the record name, falling
     * back to the song name when it is empty.
     */
    void refreshTopView() {
        View newTopView = viewStack.lastElement();
        if (newTopView instanceof RecorderPanel) {
            if (newTopView instanceof RecordUploadView) {
                setToolbarTitle(getString(R.string.save));

                setupUploadActions();
            } else if (newTopView instanceof GoodJobView) {
                if (!AppHelper.isEmptyOrNull(recordInfo.record.name)) {
                    setToolbarTitle(recordInfo.record.name);
                } else {
                    setToolbarTitle(recordInfo.record.song.name);
                }

                setupDoneActions();
            }

            int resId = ((RecorderPanel) newTopView).getOptionMenuResourceID();
            if (resId > 0) {
                optionMenuResourceId = resId;
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); // the served Facebook SDK's share result comes through androidx.activity's result registry
        // Only successful results are forwarded, and only after an upload panel has been shown and
        // cached.
        if (resultCode == RESULT_OK) {
            if (uploadView != null) {
                uploadView.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {

        AppUtils.hideKeyboard(this, null);

        if (viewStack.size() > 1) {
            View topView = viewStack.lastElement();
            if (topView instanceof RecorderPanel) {
                if (((RecorderPanel) topView).consumesBack()) {
                    return;
                } else {
                    if (topView instanceof RecordUploadView) {
                        if (((RecordUploadView) topView).isFinished()) {

                            instance = null;
                            super.onBackPressed();
                            return;
                        }
                    }
                }
            }

            popView(null);
        } else {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("");
            dlg.setMessage(getResources().getString(R.string.action_discard_record_confirm));

            dlg.setNegativeButton(getResources().getString(R.string.cancel), null);

            final Activity self = this;

            dlg.setPositiveButton(getResources().getString(R.string.action_discard), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    instance = null;
                    self.finish();
                }
            });

            dlg.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        instance = this;

        System.gc();
        setContentView(R.layout.activity_record_uploader);

        ThemeHelper.applyTheme(this);
        playerActionBar = this.findViewById(R.id.player_actionbar);
        handler = new Handler();
        optionMenuResourceId = 0;
        viewStack = new Vector<>(10);

        actionBarFrame = findViewById(R.id.actionbar_frame);
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflating with a non-null root attaches the custom bar inside the frame and returns that
        // same frame, so actionBarFrame still refers to it.
        actionBarFrame = (ViewGroup) inflater.inflate(R.layout.view_custom_actionbar, actionBarFrame);
        ImageView btnSave = actionBarFrame.findViewById(R.id.actionbar_back);
        btnSave.setVisibility(View.INVISIBLE);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setupDoneActions();

        // Must be read before the first panel is built, because GoodJobView reads the record in
        // its constructor.
        recordInfo = (RecordItem) AppConfig.getSessionValue("uploadingRecord");

        pushView(new GoodJobView(this, recordInfo));

        refreshTopView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A menu is shown only when the top panel has supplied a positive resource id.
        if (optionMenuResourceId > 0) {
            getMenuInflater().inflate(optionMenuResourceId, menu);
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {

        if (instance == this) {
            instance = null;
        }
        stopPlayer();
        ThumbIndexCache.clearInstance();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (viewStack.size() > 0) {
            View topView = viewStack.lastElement();
            if (topView instanceof RecorderPanel) {
                if (((RecorderPanel) topView).onOptionItemSelected(id)) {
                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stack changes touch views, so calls from other threads, such as network callbacks, are moved
     * onto the UI thread; on the main thread the pop runs at once.
     */
    public void popView(final View key) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            removeViewsUntil(key);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeViewsUntil(key);
                }
            });
        }
    }

    /**
     * The panel is added to the stack before it is attached, so refreshTopView sees it as the new
     * top and sets the toolbar for it.
     */
    public void pushView(View panel) {
        viewStack.addElement(panel);
        actionBarFrame.findViewById(R.id.actionbar_back).setVisibility(viewStack.size() > 1 ? View.VISIBLE : View.INVISIBLE);

        getMainFrame().addView(panel);
        refreshTopView();
    }
}
