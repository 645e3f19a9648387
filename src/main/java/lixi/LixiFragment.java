/*
 * Runs a prize wheel of eight slots for a queue of RewardConfig entries, where each entry sets the
 * wheel's look, its slot amounts and its slot icons. setLixiList picks the first entry to show,
 * and setupViews draws it shortly after the view is inflated. Tapping the open button or the disk
 * calls openLixi, which asks ServerApi2 for the result; startSpin then turns a bitmap snapshot of
 * the wheel to land on the matching slot. After a short delay a dialog shows the reward, and
 * dismissing it loads the next queued entry or finishes the host activity.
 */
package lixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.fragment.BaseFragment;

import app.util.ToastHelper;

import java.util.Random;
import java.util.Vector;

import app.util2.AppHelper;

import app.model2.RewardConfig;
import app.model2.ServerApi2;

public class LixiFragment extends BaseFragment
        implements View.OnClickListener {
    private View rootView;
    /**
     * Entries still waiting after currentLixi, taken from the end of the vector one at a time.
     */
    private Vector<RewardConfig> pendingLixi = new Vector<>();
    /**
     * Entry now on the wheel; it stays null if setLixiList got an empty vector, yet
     * updateLixiFrame and startSpin read it.
     */
    RewardConfig currentLixi;
    /**
     * Reward kind from the last spin, using the same codes as RewardConfig.steps: 1 diamonds, 2
     * experience, 3 beans.
     */
    int rewardType = 0;
    int rewardAmount = 0;
    /**
     * True from the start of a spin until its animation ends; openLixi ignores taps while it is
     * set.
     */
    boolean spinning = false;
    /**
     * Set once any server result arrives, so closeLixi reports RESULT_OK to the activity.
     */
    boolean opened = false;
    AlertDialog congratsDialog;

    /**
     * Clears the eight slot labels, then fills the wheel 10 ms later through the handler rather
     * than right away, so currentLixi must be set before that post runs.
     */
    private void setupViews(final View rootView) {
        int[] LixiValueIds = {R.id.lixi_1, R.id.lixi_2, R.id.lixi_3, R.id.lixi_4,
                R.id.lixi_5, R.id.lixi_6, R.id.lixi_7, R.id.lixi_8};
        for (int i = 0; i < 8; i++) {
            TextView txt = this.rootView.findViewById(LixiValueIds[i]);
            txt.setText("");
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLixiFrame();
            }
        }, 10);

        rootView.findViewById(R.id.btnLixiOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the open button until the spin ends; onAnimationEnd shows it again.
                LixiFragment.this.rootView.findViewById(R.id.btnLixiOpen).setVisibility(View.INVISIBLE);
                openLixi();
            }
        });

        this.rootView.findViewById(R.id.btnLixiDisk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The disk also hides the open button, not itself, so both taps give the same
                // result.
                LixiFragment.this.rootView.findViewById(R.id.btnLixiOpen).setVisibility(View.INVISIBLE);
                openLixi();
            }
        });
    }

    /**
     * Puts off the reward dialog by half a second after the wheel stops.
     */
    void showCongratsDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCongratsDialog();
            }
        }, 500);
    }

    /**
     * Stores the caller's vector itself, so removing the current entry here also shrinks the
     * caller's list. For example, [A, B, C] makes C current and leaves [A, B] pending.
     */
    public void setLixiList(Vector<RewardConfig> lixis) {
        pendingLixi = lixis;
        if (lixis.size() > 0) {
            currentLixi = pendingLixi.lastElement();
            pendingLixi.remove(currentLixi);
        }
    }

    /**
     * Restyles the wheel for currentLixi.level: levels 0, 1 and 2 get their own ring images, and
     * any other level gets the default rings. Only the even slot labels (2, 4, 6, 8) are
     * recolored.
     */
    void updateLixiFrame() {
        rootView.findViewById(R.id.lixiFrame).setVisibility(View.VISIBLE);
        ImageView bitmapLixi = rootView.findViewById(R.id.bitmapLixi);
        ImageView imgLixi = rootView.findViewById(R.id.img_Lixi);
        ImageView imgOuterRing = rootView.findViewById(R.id.img_Lixi_outer_ring);

        TextView lixiText2 = rootView.findViewById(R.id.lixi_2);
        TextView lixiText4 = rootView.findViewById(R.id.lixi_4);
        TextView lixiText6 = rootView.findViewById(R.id.lixi_6);
        TextView lixiText8 = rootView.findViewById(R.id.lixi_8);

        if (currentLixi.level == 0) {
            bitmapLixi.setImageDrawable(getResources().getDrawable(R.drawable.lixi_inner_ring_fee_1));
            imgLixi.setImageDrawable(getResources().getDrawable(R.drawable.lixi_inner_ring_fee_1));
            imgOuterRing.setImageDrawable(getResources().getDrawable(R.drawable.lixi_outer_ring_fee_1));
            lixiText2.setTextColor(Color.parseColor("#ff808080"));
            lixiText4.setTextColor(Color.parseColor("#ff808080"));
            lixiText6.setTextColor(Color.parseColor("#ff808080"));
            lixiText8.setTextColor(Color.parseColor("#ff808080"));
        } else if (currentLixi.level == 1) {
            bitmapLixi.setImageDrawable(getResources().getDrawable(R.drawable.lixi_inner_ring_fee_2));
            imgLixi.setImageDrawable(getResources().getDrawable(R.drawable.lixi_inner_ring_fee_2));
            imgOuterRing.setImageDrawable(getResources().getDrawable(R.drawable.lixi_outer_ring_fee_2));
            lixiText2.setTextColor(Color.parseColor("#ffff9521"));
            lixiText4.setTextColor(Color.parseColor("#ffff9521"));
            lixiText6.setTextColor(Color.parseColor("#ffff9521"));
            lixiText8.setTextColor(Color.parseColor("#ffff9521"));
        } else if (currentLixi.level == 2) {
            bitmapLixi.setImageDrawable(getResources().getDrawable(R.drawable.lixi_inner_ring_fee_3));
            imgLixi.setImageDrawable(getResources().getDrawable(R.drawable.lixi_inner_ring_fee_3));
            imgOuterRing.setImageDrawable(getResources().getDrawable(R.drawable.lixi_outer_ring_fee_3));
            lixiText2.setTextColor(Color.parseColor("#ff006c6c"));
            lixiText4.setTextColor(Color.parseColor("#ff006c6c"));
            lixiText6.setTextColor(Color.parseColor("#ff006c6c"));
            lixiText8.setTextColor(Color.parseColor("#ff006c6c"));
        } else {
            bitmapLixi.setImageDrawable(getResources().getDrawable(R.drawable.lixi_inner_ring0));
            imgLixi.setImageDrawable(getResources().getDrawable(R.drawable.lixi_inner_ring0));
            imgOuterRing.setImageDrawable(getResources().getDrawable(R.drawable.lixi_outer_ring));
            lixiText2.setTextColor(Color.parseColor("#BC000000"));
            lixiText4.setTextColor(Color.parseColor("#BC000000"));
            lixiText6.setTextColor(Color.parseColor("#BC000000"));
            lixiText8.setTextColor(Color.parseColor("#BC000000"));
        }

        int[] LixiValueIds = {R.id.lixi_1, R.id.lixi_2, R.id.lixi_3, R.id.lixi_4,
                R.id.lixi_5, R.id.lixi_6, R.id.lixi_7, R.id.lixi_8};
        int[] LixiIcIds = {R.id.lixi_ic1, R.id.lixi_ic2, R.id.lixi_ic3, R.id.lixi_ic4,
                R.id.lixi_ic5, R.id.lixi_ic6, R.id.lixi_ic7, R.id.lixi_ic8};
        int[] LixiKnIds = {R.id.lixi_ic1_kn, R.id.lixi_ic2_kn, R.id.lixi_ic3_kn, R.id.lixi_ic4_kn,
                R.id.lixi_ic5_kn, R.id.lixi_ic6_kn, R.id.lixi_ic7_kn, R.id.lixi_ic8_kn};
        // Slot i shows thresholds[i] as its amount. steps[i] chooses the icon: 1 shows a diamond
        // image, 3 shows a bean image, and 2 shows the separate kn view instead of the icon. Any
        // other value leaves both views as they were.
        for (int i = 0; i < 8; i++) {
            TextView txt = rootView.findViewById(LixiValueIds[i]);
            txt.setText(AppHelper.formatNumber(currentLixi.thresholds[i], 0));

            if (currentLixi.steps[i] == 1) {
                ImageView imv = rootView.findViewById(LixiIcIds[i]);
                imv.setImageResource(R.drawable.ic_diamond);

                rootView.findViewById(LixiKnIds[i]).setVisibility(View.GONE);
                rootView.findViewById(LixiIcIds[i]).setVisibility(View.VISIBLE);
            } else if (currentLixi.steps[i] == 2) {
                rootView.findViewById(LixiKnIds[i]).setVisibility(View.VISIBLE);
                rootView.findViewById(LixiIcIds[i]).setVisibility(View.GONE);
            } else if (currentLixi.steps[i] == 3) {
                ImageView imv = rootView.findViewById(LixiIcIds[i]);
                imv.setImageResource(R.drawable.ic_bean);
                rootView.findViewById(LixiKnIds[i]).setVisibility(View.GONE);
                rootView.findViewById(LixiIcIds[i]).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the reward message from rewardType and rewardAmount. Every type other than 3 or 1 is
     * worded as experience.
     */
    void showCongratsDialog() {
        String strValue = "";
        View congratView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_lixi_congrats, null);
        congratView.findViewById(R.id.tvLixiTake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                congratsDialog.dismiss();
            }
        });

        ImageView imgLixiIcon = congratView.findViewById(R.id.imgLixiIcon);

        if (rewardType == 3) {
            strValue = String.format("%d %s", rewardAmount, "Đậu");
            imgLixiIcon.setImageResource(R.drawable.icon_beans);
        } else if (rewardType == 1) {
            strValue = String.format("%d %s", rewardAmount, "Kim cương");
            imgLixiIcon.setImageResource(R.drawable.icon_diamonds);
        } else {
            strValue = String.format("%d %s", rewardAmount, "Kinh nghiệm");
            imgLixiIcon.setImageResource(R.drawable.icon_exps);
        }

        String message = String.format(getString(R.string.lixi_congrats_msg), strValue);
        TextView tvMessage = congratView.findViewById(R.id.tvLixiCongrats);
        tvMessage.setText(message);
        TextView tvLixiCongrats = congratView.findViewById(R.id.tvLixiTake);
        // The button label tells whether dismissing moves to another entry or closes the screen;
        // it checks pendingLixi before anything is popped.
        if (pendingLixi.size() > 0) {
            tvLixiCongrats.setText(R.string.lixi_next_lixi);
        } else {
            tvLixiCongrats.setText(R.string.lixi_close);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(congratView);
        congratsDialog = builder.show();
        // Runs on any dismissal, by button or otherwise. It either closes the screen or pops the
        // next entry from the end and redraws the wheel for it.
        congratsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                congratsDialog = null;
                if (pendingLixi.size() == 0) {
                    closeLixi();
                } else {
                    currentLixi = pendingLixi.lastElement();
                    pendingLixi.remove(currentLixi);
                    TextView tvButtonTitle = rootView.findViewById(R.id.btnLixiOpenTitle);
                    tvButtonTitle.setText(R.string.lixi_open_next);
                    updateLixiFrame();
                }
            }
        });
    }

    /**
     * The spinning guard stops a second request while the wheel turns. The server callbacks may
     * arrive off the main thread, so both hop to the UI thread before touching views.
     */
    void openLixi() {
        if (spinning) {
            return;
        }
        showLoading();
        ServerApi2.loadBalances(requireActivity(), currentLixi, new ServerApi2.CountResultListener() {
            @Override
            public void onProgress(int beans, int diamonds, int exp, String message) {
                // Set before the UI post, so closeLixi sees it even if the spin has not started
                // yet.
                opened = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        startSpin(beans, diamonds, exp);
                    }
                });
            }

            @Override
            public void onStatus(String message, final int code) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // Shows the server's message as a toast; the code is not used here.
                        ToastHelper.showSuccessToast(activity, message);
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (Activity) activity;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgBack) {
            closeLixi();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lixi_view, null);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Snapshots lixiFrame into bitmapLixi and hides the frame, so only the image turns. It then
     * picks the reward by priority (beans, then diamonds, then experience) and spins toward the
     * slot whose step and threshold both match it.
     */
    void startSpin(int beans, int diamonds, int exp) {
        AppHelper.logError(String.format("lixi: %d/%d/%d", beans, diamonds, exp));
        View capturedView = rootView.findViewById(R.id.lixiFrame);
        capturedView.setVisibility(View.VISIBLE);
        // The frame is made visible just before the snapshot. createBitmap throws if the frame has
        // not been laid out yet and its width or height is zero.
        Bitmap bitmap = captureBitmap(capturedView);
        ImageView bitmapLixi = rootView.findViewById(R.id.bitmapLixi);
        bitmapLixi.setImageBitmap(bitmap);
        capturedView.setVisibility(View.GONE);
        spinning = true;

        if (beans > 0) {
            rewardType = 3;
            rewardAmount = beans;
        } else if (diamonds > 0) {
            rewardType = 1;
            rewardAmount = diamonds;
        } else {
            rewardType = 2;
            rewardAmount = exp;
        }

        // Spin several whole turns, then stop on a random point inside the slot (45 degrees each) holding the reward
        Random rnd = new Random();
        // spinRandom is in 0..1499, so the duration is 3000..4499 ms and the base angle is
        // 2000..2999. For example, 900 gives 2000 + 900*2000/3000 = 2600, rounded down to whole
        // turns as 2600/360*360 = 2520.
        int spinRandom = rnd.nextInt(1500);
        int duration = 3000 + spinRandom;
        int extraAngle = 2000 + spinRandom * 2000 / 3000;
        extraAngle = extraAngle / 360 * 360;
        // Only the first slot matching both the type and the amount is used. If no slot matches,
        // the wheel stops on a whole number of turns, back at its starting place.
        for (int i = 0; i < currentLixi.thresholds.length; i++) {
            if (!(currentLixi.steps[i] == rewardType && currentLixi.thresholds[i] == rewardAmount)) {
                continue;
            }

            extraAngle += 360;
            // Slot i spans i*45-22 to i*45+22 degrees. For example, i = 2 with a random 10 gives
            // offset 78, so 2520 + 360 - 78 = 2802, which is 282 modulo 360.
            int offset = i * 45 - 22 + rnd.nextInt(45);
            extraAngle -= offset;
            break;
        }

        Animation rotate = new RotateAnimation(0, extraAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new DecelerateInterpolator());
        rotate.setDuration(duration);
        // Fill-after keeps the wheel at its final angle after the animation, instead of snapping
        // back to zero.
        rotate.setFillAfter(true);
        rotate.setFillEnabled(true);
        ImageView lixiView = rootView.findViewById(R.id.bitmapLixi);

        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the guard and shows the open button again before the delayed dialog
                // appears.
                spinning = false;
                rootView.findViewById(R.id.btnLixiOpen).setVisibility(View.VISIBLE);
                showCongratsDelayed();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        lixiView.startAnimation(rotate);
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current laid-out size.
     */
    public Bitmap captureBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Both branches finish the activity; RESULT_OK is set first only if a server result was
     * received.
     */
    void closeLixi() {
        if (opened) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            activity.finish();
        }
    }
}
