/*
 * Pull-to-refresh header whose container starts at zero height and grows through
 * setVisiableHeight. The arrow progress ring fades in as the pull progresses. setState swaps the
 * ring for a spinner while refreshing (state 2), and resets the ring after the header goes from
 * refreshing to done (0).
 */
package com.tortefen.mykara.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tortefen.mykara.R;

public class HeaderView extends LinearLayout {

    private CircleProgressBar arrowView;
    private ProgressBar spinner;
    private LinearLayout container;

    private int state = 0;

    public HeaderView(Context context) {
        super(context);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        // With zero starting height and bottom gravity, the content stays anchored to the bottom
        // edge as the height grows.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
        this.addView(container, lp);
        this.setGravity(Gravity.BOTTOM);

        arrowView = this.findViewById(R.id.xlistview_header_arrow);
        spinner = findViewById(R.id.xlistview_header_progressbar);

    }

    public int getVisiableHeight() {
        return container.getLayoutParams().height;
    }

    public void setCircleProgressBarProgress(float progress) {
        if (progress < 0) {
            return;
        }

        // Alpha steps: below 30 it is 0.3, from 30 up to 70 it is 0.6, and otherwise 1.0; for
        // example, 45 gives 0.6.
        if (progress < 30.0f) {
            arrowView.setAlpha(0.3f);
        } else if(progress >= 30.0f && progress < 70.0f){
            arrowView.setAlpha(0.6f);
        }else {
            arrowView.setAlpha(1.0f);
        }
        arrowView.setProgress(progress);
    }

    public void setState(int status) {
        // A repeated status is ignored, so the reset below only happens on a real change from 2 to
        // 0.
        if (status == state)
            return;

        // 2: refreshing, 0: done
        if (status == 2) {
            arrowView.setVisibility(View.INVISIBLE);
            spinner.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.INVISIBLE);
        }

        if (status == 0 && state == 2) {
            arrowView.setProgress(0.0f);
        }
        state = status;
    }

    /**
     * set header view's height
     *
     * @param height
     */
    public void setVisiableHeight(int height) {
        // Negative heights are clamped to 0.
        if (height < 0)
            height = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }
}
