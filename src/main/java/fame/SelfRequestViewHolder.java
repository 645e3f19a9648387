/*
 * Binds an achievement row with request and stop-using buttons and an expiry line, drawing the
 * achievement itself through NotAchievedViewHolder.bindCell. Each button tap reports code 100 or
 * 101 with the bound item to the shared listener.
 */
package fame;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import app.callbacks.ValueCallback2;
import app.model2.Achievement;
import app.util2.AppHelper;

public class SelfRequestViewHolder extends RecyclerView.ViewHolder {

    TextView stateText;
    View itemView;
    Achievement item;

    ValueCallback2 listener;

    public SelfRequestViewHolder(View itemView, ValueCallback2 listener) {
        super(itemView);

        this.itemView = itemView;
        this.listener = listener;
    }


    void onDontUseClicked() {
        // Code 101 asks to stop using this achievement; code 100 below asks to request it.
        listener.onValue(101, item);
    }

    void onRequestClicked() {
        listener.onValue(100, item);
    }

    public void bind(Achievement achievement) {
        item = achievement;

        NotAchievedViewHolder.bindCell(achievement, itemView, 0);

        itemView.findViewById(R.id.tvFameNew).setVisibility(item.isNew ? View.VISIBLE : View.INVISIBLE);
        // Exactly one of the two buttons is visible, chosen by isCurrentUser.
        itemView.findViewById(R.id.btnRequestFame).setVisibility(item.isCurrentUser() ? View.INVISIBLE : View.VISIBLE);
        itemView.findViewById(R.id.btnDontUse).setVisibility(item.isCurrentUser() ? View.VISIBLE : View.INVISIBLE);

        itemView.findViewById(R.id.btnRequestFame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRequestClicked();
            }
        });

        itemView.findViewById(R.id.btnDontUse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDontUseClicked();
            }
        });

        stateText = itemView.findViewById(R.id.tvState);

        // The expiry time is compared with seconds since the epoch; zero or less hides the state
        // line.
        if (item.getExpiredTime() > 0) {
            stateText.setVisibility(View.VISIBLE);

            if (item.isExpired()) {
                // red colour
                stateText.setText(R.string.effect_expired);
                stateText.setTextColor(AppHelper.getColorCompat(itemView.getContext(), R.color.red));
            } else {
                long nowInSecs = System.currentTimeMillis() / 1000;
                long expired = item.getExpiredTime();
                if (expired > 0) {
                    // Remaining days round up. Example: 36 hours left gives t = 1.5 and rem = 2. A
                    // negative count, reached when the time has passed but isExpired is false, is
                    // shown as 1.
                    float t = expired - nowInSecs;
                    t /= 24 * 60 * 60;
                    int rem = (int) Math.ceil(t);
                    AppHelper.logError(String.format("now/expired=%d/%d; t=%f; days=%d", nowInSecs, expired, t, rem));
                    if (rem < 0)
                        rem = 1;

                    // black color
                    String text = String.format(stateText.getContext().getString(R.string.effect_remains_to_expire), rem);
                    stateText.setText(text);
                    stateText.setTextColor(AppHelper.getColorCompat(itemView.getContext(), R.color.black));
                } else {
                    // self request
                    stateText.setText(R.string.fame_self_request_desc);
                    stateText.setTextColor(AppHelper.getColorCompat(itemView.getContext(), R.color.black));
                }
            }
        } else {
            stateText.setVisibility(View.GONE);
        }
    }

}
