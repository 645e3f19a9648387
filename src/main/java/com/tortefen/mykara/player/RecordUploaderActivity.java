/*
 * Hosts the post-recording screen: a stack of views (a ReviewView first, possibly a RecordView
 * later) shown in the main frame, under a custom action bar whose title, left and right buttons
 * and back arrow follow the view on top. open() hands the Record over through DataStore, and
 * onCreate reads it back from there, so open() must run before the activity starts. pushView and
 * popView change the stack, and each change ends in refreshActionBar, which picks the title and
 * buttons from the top view's type. Back presses and menu items go to the top view first; activity
 * results go to the cached RecordView.
 */
package com.tortefen.mykara.player;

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
import com.tortefen.mykara.player.views.StackableView;
import com.tortefen.mykara.player.views.ReviewView;
import com.tortefen.mykara.player.views.RecordView;

import fe.UiSetup;

import java.util.Vector;

import u9.Log2;

import w9.Performance;

import ad.Record;

import v9.DataStore;

import xc.Analytics;
import xc.Tracker;

public class RecordUploaderActivity extends BaseActivity {

    /**
     * onDestroy clears it only while it still points to this activity; getInstance returns it.
     */
    static RecordUploaderActivity instance;

    /**
     * Created in onCreate on the main thread; postDelayed schedules work on it, and onDestroy
     * drops every pending callback.
     */
    Handler handler;

    /**
     * At most one clap player is kept: playClap releases the previous one before creating another,
     * and stopClap and onDestroy release it and set it to null.
     */
    MediaPlayer clapPlayer;

    ViewGroup actionBarView;

    ViewGroup actionBar;

    /**
     * Views in display order, with the top view last; each entry is also a child of the main
     * frame, and pushView and removeViewsTo keep the two in step.
     */
    Vector<View> viewStack;

    /**
     * Set from the top view's getOptionMenuResourceID when that is positive, but
     * onCreateOptionsMenu resets it to 0.
     */
    int optionMenuId;

    Record record;

    /**
     * Cached by showUploadButtons from the top view; the upload button and onActivityResult use
     * this reference rather than the current stack.
     */
    private RecordView recordView;
    /**
     * The record goes into DataStore under the key uploadingRecord, not into the intent, because
     * onCreate reads it from DataStore.
     */
    public static void open(PlayerActivity a, Record record) {
        Intent i = new Intent(a, RecordUploaderActivity.class);
        DataStore.put("uploadingRecord", record);
        a.startActivity(i);
    }

    /**
     * Strips at most one bracket prefix ([Karaoke] or [karaoke]), then at most one of (Karaoke),
     * (karaoke), Karaoke - or karaoke - , and then trims; for example "(Karaoke) My Song" becomes
     * " My Song" and then "My Song". The second group is tested on the untrimmed remainder, so it
     * matches only at the very start of what is left. A null or empty title leaves the current
     * title unchanged.
     */
    @Override
    public void setActionBarTitle(String title) {

        if (title != null && title.length() > 0) {

            title = title.trim();
            if (title.indexOf("[Karaoke]") == 0) {
                title = title.substring("[Karaoke]".length());
            } else if (title.indexOf("[karaoke]") == 0) {
                title = title.substring("[karaoke]".length());
            }

            if (title.indexOf("(Karaoke)") == 0) {
                title = title.substring("(Karaoke)".length());
            } else if (title.indexOf("(karaoke)") == 0) {
                title = title.substring("(karaoke)".length());
            } else if (title.indexOf("Karaoke - ") == 0) {
                title = title.substring("Karaoke - ".length());
            } else if (title.indexOf("karaoke - ") == 0) {
                title = title.substring("karaoke - ".length());
            }

            title = title.trim();
            TextView textView = (TextView) actionBarView.findViewById(R.id.actionbar_title);
            // Selection is what lets a marquee ellipsize setting scroll the text.
            textView.setSelected(true);
            textView.setText(title);
        }
    }

    /**
     * On confirm the clap is stopped and the activity finishes; nothing else is done to the record
     * here.
     */
    void showDiscardDialog() {

        final Activity a = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("");

        builder.setMessage(getResources().getString(com.tortefen.mykara.R.string.action_discard_record_confirm));

        builder.setNegativeButton(getResources().getString(com.tortefen.mykara.R.string.action_cancel), null);

        builder.setPositiveButton(getResources().getString(com.tortefen.mykara.R.string.action_discard), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                stopClap();
                a.finish();
            }
        });

        builder.show();
    }

    /**
     * Whenever the stack is non-empty, the argument is replaced by the current top view, so each
     * call pops just the top view from both the stack and the main frame. Only the last removed
     * view gets onRemoved. The new top view then sets the buttons and menu, and the back arrow
     * shows only while more than one view remains.
     */
    void removeViewsTo(View topView) {

        if (viewStack.size() > 0)
            topView = viewStack.lastElement();

        View v;

        if (viewStack.contains(topView)) {

            do {
                v = viewStack.lastElement();
                viewStack.removeElementAt(viewStack.size() - 1);
                getMainFrame().removeView(v);

            } while (v != topView);

            if (v instanceof StackableView) {
                ((StackableView) v).onRemoved();
            }
        }

        if (viewStack.size() > 0) {
            v = viewStack.lastElement();

            if (v instanceof StackableView) {

                if (v instanceof RecordView) {
                    showUploadButtons();
                } else if (v instanceof ReviewView) {
                    showRecordDoneButtons();
                }

                int optionMenuResId = ((StackableView) v).getOptionMenuResourceID();

                if (optionMenuResId > 0) {
                    optionMenuId = optionMenuResId;
                    invalidateOptionsMenu();
                }
            }
        }

        View v2 = actionBarView.findViewById(R.id.actionbar_back);
        v2.setVisibility(viewStack.size() > 1 ? View.VISIBLE : View.INVISIBLE);

        refreshActionBar();
    }

    /**
     * On confirm the clap is stopped and the performance's startPosition is reset to 0, so the
     * preview starts from the beginning. PlayerActivity.startPreview is then launched with it, and
     * this screen finishes.
     */
    void showRestartDialog() {

        final Activity a = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("");

        builder.setMessage(getResources().getString(com.tortefen.mykara.R.string.action_restart_singing_confirm));

        builder.setNegativeButton(getResources().getString(com.tortefen.mykara.R.string.action_cancel), null);

        builder.setPositiveButton(getResources().getString(R.string.action_restart), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                stopClap();

                Performance p = record.performance;
                p.startPosition = 0;

                PlayerActivity.startPreview(a, p);
                a.finish();
            }
        });

        builder.show();
    }

    /**
     * Returns null on an empty stack.
     */
    View getTopView() {
        if (viewStack.size() > 0) {
            return viewStack.lastElement();
        }
        else {
            return null;
        }
    }

    public void hideKeyboard() {

        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // getCurrentFocus can be null; an unattached new View is used then, and its window token
        // is null.
        View v = this.getCurrentFocus();
        if (v == null) {
            v = new View(this);
        }

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Releases any earlier player first. The asset descriptor is closed right after setDataSource,
     * and prepare runs synchronously. Any failure is printed and swallowed, so a missing asset or
     * a playback error never reaches the caller.
     */
    public void playClap() {
        try {
            if (clapPlayer != null) {
                clapPlayer.release();
            }
            clapPlayer = new MediaPlayer();

            AssetFileDescriptor afd = getAssets().openFd("clap.mp3");

            try {
                clapPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }

            clapPlayer.prepare();
            clapPlayer.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Review-state bar: the left button asks to restart, the right one asks to discard, and the
     * back arrow is hidden. Exceptions from either dialog are swallowed in the click handlers.
     */
    public void showRecordDoneButtons() {

        getLeftButton().setVisibility(View.VISIBLE);
        getRightButton().setVisibility(View.VISIBLE);
        getBackButton().setVisibility(View.INVISIBLE);

        getLeftButton().setImageResource(R.drawable.record_done_restart);
        getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    showRestartDialog();
                } catch (Throwable e) {

                }
            }
        });

        getRightButton().setImageResource(R.drawable.record_done_delete);
        getRightButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    showDiscardDialog();
                } catch (Throwable e) {

                }
            }
        });
    }

    /**
     * Needs a RecordView on top, because the top view is cast to RecordView and cached. The right
     * button then uploads, but only when canUpload returns true.
     */
    public void showUploadButtons() {

        getLeftButton().setVisibility(View.INVISIBLE);
        getRightButton().setVisibility(View.VISIBLE);
        getBackButton().setVisibility(View.VISIBLE);

        recordView = (RecordView) getTopView();

        getRightButton().setImageResource(R.drawable.record_upload_background);
        getRightButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    if (recordView.canUpload()) {
                        recordView.upload();

                    }

                } catch (Throwable e) {

                }
            }
        });
    }

    /**
     * Errors from stop or release are ignored; the field becomes null only if both calls succeed.
     */
    public void stopClap() {
        try {
            if (clapPlayer != null) {
                clapPlayer.stop();
                clapPlayer.release();
                clapPlayer = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Expects a non-empty stack. A RecordView gets the save title and the upload buttons. A
     * ReviewView gets the performance title, or the song title when Log2.isEmpty reports the
     * performance title empty, plus the restart and discard buttons. Other StackableView types
     * only supply a menu id, and non-stackable views change nothing.
     */
    void refreshActionBar() {

        View v = viewStack.lastElement();

        if (v instanceof StackableView) {
            if (v instanceof RecordView) {
                setActionBarTitle(getString(R.string.save));
                showUploadButtons();

            } else if (v instanceof ReviewView) {

                if (!Log2.isEmpty(record.performance.title)) {
                    setActionBarTitle(record.performance.title);
                } else {
                    setActionBarTitle(record.performance.song.title);
                }

                showRecordDoneButtons();
            }

            int optionMenuResId = ((StackableView) v).getOptionMenuResourceID();

            if (optionMenuResId > 0) {
                optionMenuId = optionMenuResId;
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Only RESULT_OK results reach the cached RecordView; other results are dropped without
     * calling super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            if (recordView != null)
                recordView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With more than one view, the top view first gets handleBack. If it declines, a RecordView
     * whose shouldFinishOnBack is true ends the activity; otherwise the top view is popped. With
     * one view left, a discard confirmation is shown instead of leaving at once.
     */
    @Override
    public void onBackPressed() {

        Analytics.logScreen(this, null);

        if (viewStack.size() > 1) {

            View v = viewStack.lastElement();

            if (v instanceof StackableView) {

                if (((StackableView) v).handleBack()) {
                    return;
                } else {
                    if (v instanceof RecordView && ((RecordView) v).shouldFinishOnBack()) {
                        instance = null;
                        super.onBackPressed();
                        return;
                    }
                }
            }

            popView(null);

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("");

            builder.setMessage(getResources().getString(com.tortefen.mykara.R.string.action_discard_record_confirm));

            builder.setNegativeButton(getResources().getString(com.tortefen.mykara.R.string.cancel), null);

            builder.setPositiveButton(getResources().getString(com.tortefen.mykara.R.string.action_discard), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    instance = null;
                    finish();
                }
            });

            builder.show();
        }
    }

    /**
     * Steps run in a fixed order: the action bar is inflated before showRecordDoneButtons and
     * pushView look up its buttons, and the record is read from DataStore before the ReviewView is
     * built from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance = this;

        System.gc();

        setContentView(R.layout.activity_record_uploader);
        UiSetup.setup(this);

        actionBar = (ViewGroup) findViewById(R.id.player_actionbar);

        handler = new Handler();

        optionMenuId = 0;

        viewStack = new Vector<View>(10);

        actionBarView = (ViewGroup) findViewById(R.id.actionbar_frame);

        // inflate with a root attaches the custom bar to actionbar_frame and returns that frame,
        // so actionBarView stays the frame, now holding the bar's buttons.
        actionBarView = (ViewGroup) getLayoutInflater().inflate(R.layout.view_custom_actionbar, actionBarView);

        ImageView backButton = (ImageView) actionBarView.findViewById(R.id.actionbar_back);

        backButton.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        showRecordDoneButtons();

        record = (Record) DataStore.get("uploadingRecord");

        ReviewView reviewView = new ReviewView(this, record);

        pushView(reviewView);

        refreshActionBar();
    }

    /**
     * The static instance is cleared only if it still refers to this activity, so a newer instance
     * is kept. Pending handler callbacks are removed so that nothing posted through postDelayed
     * runs after destruction.
     */
    @Override
    protected void onDestroy() {
        Tracker.release();
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (clapPlayer != null) {
            clapPlayer.release();
            clapPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * The top view gets the first chance at the item; if it returns true, handling stops there.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (viewStack.size() > 0) {

            View v = viewStack.lastElement();

            if (v instanceof StackableView) {
                if (((StackableView) v).onMenuItemSelected(id)) {
                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Can be called from any thread: on the main thread the pop runs at once, otherwise
     * runOnUiThread queues it, because views may only change on the UI thread.
     */
    public void popView(final View v) {

        boolean isMainThread = Looper.getMainLooper().getThread().equals(Thread.currentThread());

        if (isMainThread) {
            removeViewsTo(v);

        } else {

            this.runOnUiThread(new Runnable() {
                public void run() {
                    removeViewsTo(v);
                }
            });
        }
    }

    /**
     * Must run on the UI thread, since the view is added to the main frame directly; the back
     * arrow shows once two or more views are stacked.
     */
    public void pushView(View v) {

        viewStack.addElement(v);

        View v2 = actionBarView.findViewById(R.id.actionbar_back);
        v2.setVisibility(viewStack.size() > 1 ? View.VISIBLE : View.INVISIBLE);

        getMainFrame().addView(v);

        refreshActionBar();
    }

    /**
     * May return null after a discard path or onDestroy has cleared the field.
     */
    public static Activity getInstance() {
        return instance;
    }

    public ViewGroup getActionBarView() {
        return actionBarView;
    }

    public ImageView getBackButton() {

        ImageView v = (ImageView) actionBarView.findViewById(R.id.actionbar_back);

        return v;
    }

    public ImageView getLeftButton() {
        ImageView v = (ImageView) actionBarView.findViewById(R.id.actionbar_left);
        return v;
    }

    public ViewGroup getMainFrame() {
        ViewGroup v = (ViewGroup) findViewById(R.id.main_frame);
        return v;
    }

    public ImageView getRightButton() {
        ImageView v = (ImageView) actionBarView.findViewById(R.id.actionbar_right);
        return v;
    }

    public void hideRightButton() {
        getRightButton().setVisibility(View.INVISIBLE);
    }

    /**
     * The delay is in milliseconds; the work runs on the main-thread handler created in onCreate.
     */
    public void postDelayed(Runnable r, int delay) {
        handler.postDelayed(r, delay);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returning false means no options menu is shown, and optionMenuId is reset each time the menu
     * is rebuilt, including after invalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionMenuId = 0;
        return false;
    }
}
