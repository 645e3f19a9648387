package com.tortefen.mykara.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.comment.CommentTracker;
import app.feedback.PullExpandableListView;
import app.model2.Record;

/**
 * The comments of one record, full screen. The caller puts the record in CommentTracker before
 * starting this screen; the list loads its comments (and lets the user post) itself.
 */
public class CommentActivity extends BaseActivity {

    private PullExpandableListView commentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Record record = CommentTracker.getInstance().getPerformance();
        if (record == null) {
            finish();
            return;
        }
        FrameLayout content = new FrameLayout(this);
        commentList = new PullExpandableListView(this, record, false);
        content.addView(commentList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(content);
        commentList.startRefresh();
    }
}
