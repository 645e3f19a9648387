/*
 * Runs a gift-to-diamond exchange screen. Plus and minus step count, and each step recomputes
 * total and button states; long presses start a task repeating every 100 ms until the touch ends
 * or a limit is reached. Continue submits: with no network it shows an error, a ready gift goes
 * through fetchAsset, and otherwise it buys count units and finishes the activity with the gift
 * name and count as its result. The increasing and decreasing flags link the touch listeners to
 * the repeating task.
 */
package diamond;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tortefen.mykara.R;
import com.tortefen.mykara.fragment.BaseFragment;

import app.model2.ApiPaths;
import app.model2.RewardConfig;
import app.model2.ServerApi2;
import app.model2.ShopItem2;
import v9.AppConfig;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;

/**
 * Lets the user pick a gift count from 1 to gift.amount and shows total = rate * count. setGift
 * must run before onCreateView because bindViews reads gift.exDiamonds.
 */
public class DiamondExchangeFragment extends BaseFragment implements View.OnClickListener {
    private RewardConfig gift;

    private ImageView presentImage;
    private TextView presentCount;
    private TextView presentNumber;

    private ImageView minusButton;
    private ImageView plusButton;

    private TextView diamondRate;
    /**
     * Diamonds per gift, copied from gift.exDiamonds in bindViews.
     */
    private double rate;
    private TextView diamondResult;
    private RelativeLayout continueView;

    private View rootView;
    /**
     * Starts at gift.amount through setGift, so the screen opens at the maximum; increment and
     * decrement keep it within 1 to gift.amount.
     */
    private int count;
    private double total;
    private Handler handler = new Handler();

    /**
     * Plus is enabled only below gift.amount and minus only above 1; with an amount of 1 both are
     * disabled.
     */
    private void updateButtons() {
        if(count < gift.amount) {
            plusButton.setEnabled(true);
        } else {
            plusButton.setEnabled(false);
        }

        if (count > 1) {
            minusButton.setEnabled(true);
        } else {
            minusButton.setEnabled(false);
        }
    }

    private boolean increasing = false;
    private boolean decreasing = false;

    /**
     * At the floor the step changes nothing but clears decreasing, ending a long-press repeat.
     * Example: rate 2.5 and count 4 give count 3 and total 7.5.
     */
    private void decrement() {
        if(count > 1) {
            count--;
            presentNumber.setText(count + "");
            total = rate * count;
            diamondResult.setText(AppConfig.formatDouble(total));
        } else {
            decreasing = false;
        }
        updateButtons();
    }

    /**
     * At gift.amount it clears increasing instead, so the repeat chain stops at the maximum.
     */
    private void increment() {
        if(count < gift.amount) {
            count++;
            presentNumber.setText(count + "");
            total = rate * count;
            diamondResult.setText(AppConfig.formatDouble(total));
        } else {
            increasing = false;
        }
        updateButtons();
    }

    private void bindViews(View v) {
        rate = gift.exDiamonds;
        loadingDialog = new LoadingDialog(activity);
        presentImage = (ImageView) v.findViewById(R.id.img_present);
        presentCount = (TextView) v.findViewById(R.id.tv_present_count);
        presentNumber = (TextView) v.findViewById(R.id.edt_present_number);
        minusButton = (ImageView) v.findViewById(R.id.btn_minus);
        plusButton = (ImageView) v.findViewById(R.id.btn_plus);
        diamondRate = (TextView) v.findViewById(R.id.tv_diamond_rate);
        diamondResult = (TextView) v.findViewById(R.id.tv_diamond_result);
        continueView = (RelativeLayout) v.findViewById(R.id.continue_view);

        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
    }

    private void submitExchange() {
        Log.d("AppDebug", "requestSendToServer: ");
        showLoading();
        if(NetworkUtils.isNetworkAvailable(activity)) {
            // gift.ready picks the path: ready gifts go through fetchAsset, others buy count units
            // through purchaseBeans.
            if (gift.ready) {
                ServerApi2.fetchAsset(activity, gift, new ServerApi2.ResultCallback() {
                    @Override
                    public void onSuccess(int errCode, Object data) {
                        if (errCode == ApiPaths.stateActive) {
                            ShopItem2 item2 = (ShopItem2) data;

                        }
                    }

                    @Override
                    public void onError(int errCode, String errMessage) {
                        hideLoading();
                        ToastHelper.showSuccessToast(activity, errMessage);

                    }
                });
            } else {
                ServerApi2.purchaseBeans(requireActivity(), gift, count, new ServerApi2.CountCallback() {
                    @Override
                    public void onCounts(int beans, int unBoxAmount, String errMessage) {
                        // A null errMessage means success: the activity ends with RESULT_OK and
                        // the extras "donation" (gift name) and "count".
                        if (errMessage == null) {
                            hideLoading();
                            Intent result = new Intent();
                            result.putExtra("donation", gift.name);
                            result.putExtra("count", count);
                            activity.setResult(Activity.RESULT_OK, result);
                            activity.finish();
                        } else {
                            ToastHelper.showSuccessToast(activity, errMessage);
                            hideLoading();
                        }
                    }
                });
            }
        } else {
            hideLoading();
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
        }
    }

    public void setGift(RewardConfig gift) {
        this.gift = gift;
        // Setting count here means each gift given to this fragment opens at its full amount.
        count = gift.amount;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
    }

    /**
     * Each run does one step and posts a new task 100 ms later while its flag is set; once the
     * flag clears, the chain ends without reposting.
     */
    class RepeatTask implements Runnable {
        public void run() {
            if(increasing) {
                increment();
                handler.postDelayed(new RepeatTask(), 100);
            } else if (decreasing) {
                decrement();
                handler.postDelayed(new RepeatTask(), 100);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                activity.finish();
                break;
            case R.id.btn_minus:
                decrement();
                break;
            case R.id.btn_plus:
                increment();
                break;
            case R.id.continue_view:
                submitExchange();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_diamond_exchange, null);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgBack.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        continueView.setOnClickListener(this);
        setTitle(getResources().getString(R.string.diamond_exchange).toUpperCase());

        gift.loadThumb(presentImage);
        presentCount.setText(gift.name + " x " + gift.amount);

        diamondRate.setText(AppConfig.formatDouble(rate));
        // Uses gift.amount rather than count; at this point both are equal because setGift set
        // count to amount.
        total = gift.amount * rate;
        diamondResult.setText(AppConfig.formatDouble(total));
        presentNumber.setText(count + "");
        updateButtons();

        // Returning false leaves the long press unconsumed, so releasing the button can also
        // deliver a normal click and one more step.
        plusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                increasing = true;
                handler.post(new RepeatTask());
                return false;
            }
        });

        // Returning false lets the button keep handling the press; release or cancel clears
        // increasing, and the next RepeatTask run stops.
        plusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ((motionEvent.getAction() == MotionEvent.ACTION_UP ||
                        motionEvent.getAction() == MotionEvent.ACTION_CANCEL) &&
                        increasing) {
                    increasing = false;
                }
                return false;
            }
        });

        minusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                decreasing = true;
                handler.post(new RepeatTask());
                return false;
            }
        });

        // Mirrors the plus listener: release or cancel clears decreasing to end the repeat.
        minusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ((motionEvent.getAction() == MotionEvent.ACTION_UP ||
                        motionEvent.getAction() == MotionEvent.ACTION_CANCEL) &&
                        decreasing) {
                    decreasing = false;
                }
                return false;
            }
        });
    }
}
