/*
 * Shows a task's progress as a percentage, a title, a horizontal bar and an estimated remaining
 * time. The constructor inflates the layout, configures two arcs and a line bar, and adds the line
 * bar as a child. Each setProgress call refreshes these views and estimates the remaining time
 * from the time elapsed since the current title started reporting. startTime and timeText carry
 * over between calls, so the estimate relies on successive calls for the same title.
 */
package app.ui.common;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.recorder.viewlib.ViewArc;
import com.tortefen.mykara.recorder.viewlib.ViewLine;

import app.system.AppUtils;

import java.util.concurrent.TimeUnit;

public class CircleProgressView extends FrameLayout {
    Context context;
    ViewArc progressArc;
    ViewArc backgroundArc;
    ViewLine lineBar;
    private Long lastTickTime;
    private Long startTime = 0L;
    private String timeText;
    public float progress;

    public CircleProgressView(Activity activity, int resourceId) {
        super(activity);
        this.context =activity;

        LayoutInflater inflater = activity.getLayoutInflater();
        inflater.inflate(R.layout.view_circle_progress, this);

        backgroundArc = new ViewArc(activity);
        backgroundArc.setStartAngle(0);
        backgroundArc.setEndAngle(360);
        backgroundArc.setStrokeStyle(0xFF808080, AppUtils.dpToPx(1, activity));
        int pad = (int)AppUtils.dpToPx(1, activity);
        backgroundArc.setPadding(pad, pad, pad, pad);

        progressArc = new ViewArc(activity);
        progressArc.setStartAngle(270);
        progressArc.setEndAngle(80);
        progressArc.setStrokeStyle(AppUtils.getActionBarColor(activity), AppUtils.dpToPx(2.5f, activity));
        pad = (int)AppUtils.dpToPx(6, activity);
        progressArc.setPadding(pad, pad, pad, pad);


        lineBar = new ViewLine(activity);
        lineBar.setColor(AppUtils.getActionBarColor(activity));

        this.addView((View)lineBar);
    }

    /**
     * The title check compares against the text left by the previous call, because the title view
     * is only updated at the end. So the first call with a new title, or a fraction outside (0,
     * 1], restarts the clock and shows -:-.
     */
    public void setProgress(float progressFrac, String titleText)
    {

        progress = progressFrac;
        CharSequence workingTitle = ((TextView)this.findViewById(R.id.tv_progress_title)).getText();
        // Estimate the remaining time only while the same title keeps reporting progress
        if (!workingTitle.equals(titleText) || progressFrac <= 0 || progressFrac > 1) {
            startTime = System.currentTimeMillis();
            timeText = "-:-";
        } else {
            lastTickTime = System.currentTimeMillis();
            // Assumes the rate so far holds: remaining = elapsed × (1 − p) / p. With 30 000 ms
            // elapsed at p = 0.25 this gives 90 000 ms.
            long runningTime = (long) ((lastTickTime - startTime) * (1 - progressFrac) / progressFrac);
            // The seconds field is total seconds minus the whole minutes' worth, so 90 000 ms
            // becomes 01:30.
            timeText = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(runningTime), TimeUnit.MILLISECONDS.toSeconds(runningTime) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(runningTime)));
        }

        float endAngle = 360 * progressFrac;
        // The bar length scales with the view's current width. Before layout that width is 0, so
        // the bar stays empty.
        lineBar.setLength((int) (lineBar.getWidth() * progressFrac));
        lineBar.setMaxLength(lineBar.getWidth());
        lineBar.setCoordinateY(lineBar.getHeight()/2);
        lineBar.invalidate();
        progressArc.setEndAngle(endAngle);
        String progressTxt;
        // Fractions above 1 show as 100%. Otherwise the value is rounded to a whole number, so
        // 0.456 shows 46%.
        progressTxt = progressFrac > 1 ? String.format("%.0f%%", 100 * 1.0) : String.format("%.0f%%", progressFrac * 100.0);
        ((TextView)this.findViewById(R.id.tv_progress_percent)).setText(progressTxt);
        ((TextView)this.findViewById(R.id.remaining_time_upload_record)).setText(
                String.format(context.getString(R.string.remaining_time_record), timeText));
        ((TextView)this.findViewById(R.id.tv_progress_title)).setText(titleText);

    }
}
