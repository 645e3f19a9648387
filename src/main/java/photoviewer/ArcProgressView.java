/*
 * Drives two ViewArc children of a frame as a circular progress indicator: a grey full-circle
 * border and a white arc sized by progress. The two constructors differ only in stroke width, 2 dp
 * or 3 dp. setProgressRatio turns a value and maximum into a fraction, and setProgress hands it to
 * applyProgress, which updates the arc.
 */
package photoviewer;

import android.widget.FrameLayout;

import com.tortefen.livekara.liveroom.views.ViewArc;
import com.tortefen.mykara.R;

import app.util.ViewUtils;

import java.util.ArrayList;

public class ArcProgressView {


    ViewArc borderArc, processArc;

    public ArcProgressView(FrameLayout frameView, ArrayList<Integer> gradient, boolean woScaled) {
        this.borderArc = frameView.findViewById(R.id.master_border);
        this.borderArc.setStartAngle(0f);
        this.borderArc.setEndAngle(360f);
        this.borderArc.configurePaint(0xFF808080, ViewUtils.dpToPx(2));

        this.processArc = (ViewArc) frameView.findViewById(R.id.master_process);
        this.processArc.setStartAngle(0f);
        this.processArc.setEndAngle(0f);
        this.processArc.configurePaint(0xFFFFFFFF, ViewUtils.dpToPx(2));
    }

    public ArcProgressView(FrameLayout frameView, boolean woScaled) {
        this.borderArc = frameView.findViewById(R.id.master_border);
        this.borderArc.setStartAngle(0f);
        this.borderArc.setEndAngle(360f);
        this.borderArc.configurePaint(0xFF808080, ViewUtils.dpToPx(3));

        this.processArc = (ViewArc) frameView.findViewById(R.id.master_process);
        this.processArc.setStartAngle(0f);
        this.processArc.setEndAngle(0f);
        this.processArc.configurePaint(0xFFFFFFFF, ViewUtils.dpToPx(3));
    }

    public void reset() {

    }




    public void setProgress(float value) {
        applyProgress(value, this.processArc);
    }

    public void setProgressRatio(float progressValue, float maxValue) {

        // A zero or negative maximum shows an empty arc instead of dividing by it. For example, 30
        // of 120 gives 0.25.
        if(maxValue > 0.0f) {
            this.setProgress(progressValue / maxValue);
        } else {
            this.setProgress(0.0f);
        }
    }

    void applyProgress(float value, ViewArc arc) {
        float startPos = 270;
        arc.setStartAngle(startPos);
        // The end angle is 360 times the fraction, so 0.25 gives 90; values outside 0 to 1 are
        // passed through unclamped.
        arc.setEndAngle((360) * value);

        // invalidate asks the view to redraw with the new angles.
        arc.invalidate();
    }
}
