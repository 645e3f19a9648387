/*
 * Shows the result of a reward redemption held in a CardPurchase. setReward must be called before
 * the view is created, because onCreateView and initViews read reward at once. Status 3 shows the
 * card-success layout with serial, code, value and a history link; any other status shows the
 * processing layout with name, diamonds and image. The title is chosen separately by isCardReward
 * from type3.
 */
package redeem;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.assets.reward.history.RedeemHistoryActivity;
import com.tortefen.mykara.fragment.BaseFragment;

import app.model2.CardPurchase;

public class RedeemRewardFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private TextView titleText;
    private TextView diamondText;
    private TextView serialText;
    private TextView cardNumberText;
    private TextView cardValueText;
    private TextView historyText;
    private ImageView iconView;
    private RelativeLayout contentLayout;
    private Button goBackButton;
    /**
     * Set through setReward; stays null until then, and every view method dereferences it.
     */
    private CardPurchase reward;

    /**
     * The view ids exist only in the layout that onCreateView chose, so this branch must test the
     * same status as onCreateView.
     */
    private void initViews(View view) {
        goBackButton = view.findViewById(R.id.btn_go_back);
        goBackButton.setOnClickListener(this);
        contentLayout = view.findViewById(R.id.content_layout);
        // status 3 shows the delivered card's serial and number
        if (reward.status != 3) {
            titleText = view.findViewById(R.id.tv_reward_title);
            diamondText = view.findViewById(R.id.tv_diamond_number);
            iconView = view.findViewById(R.id.img_reward_icon);
            titleText.setText(reward.name);
            diamondText.setText("" + reward.diamonds);
            reward.showImage(iconView);
        } else {
            historyText = view.findViewById(R.id.tv_reward_history);
            historyText.setOnClickListener(this);
            serialText = view.findViewById(R.id.tv_seri_number);
            cardNumberText = view.findViewById(R.id.tv_card_number);
            cardValueText = view.findViewById(R.id.tv_noti_scratch_card_value);
            // The cast drops any fraction of value, so 50000.9 prints as 50000.
            cardValueText.setText(String.format(activity.getResources()
                    .getString(R.string.mykara_receive_redeem_card_request), (int) reward.value));
            serialText.setText(reward.serial);
            cardNumberText.setText(reward.code);
        }
    }
    /**
     * Any type3 up to 4, including zero and negatives, counts as a card and gets the card
     * title.
     */
    private boolean isCardReward() {
        return reward.type3 <= 4;
    }

    @Override
    public void onClick(View view) {
        // Go back finishes the host activity; the history link, present only in the status 3
        // layout, opens RedeemHistoryActivity.
        switch (view.getId()) {
            case R.id.btn_go_back:
                activity.finish();
                break;
            case R.id.tv_reward_history:
                Intent intent = new Intent(activity,RedeemHistoryActivity.class);;
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = null;
        // The layout is inflated without a parent and picked by status: 3 gives the card-success
        // layout, anything else the processing layout.
        if (reward.status != 3) {
            rootView = inflater.inflate(R.layout.fragment_redeem_processing, null);
        } else {
            rootView = inflater.inflate(R.layout.fragment_redeem_card_success, null);
        }
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgDone.setVisibility(View.GONE);

        if (isCardReward()) {
            setTitle(getResources().getString(R.string.card_exchange));
        } else {
            setTitle(getResources().getString(R.string.gift_exchange));
        }
    }

    /**
     * Must run before the fragment's view is created; otherwise onCreateView throws on a null
     * reward.
     */
    public void setReward(CardPurchase reward) {
        this.reward = reward;
    }
}
