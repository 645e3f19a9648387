/*
 * Binds one self-made fame title row whose buttons and status line depend on the achievement's
 * creation type. Taps are reported to the listener as numeric codes with the bound achievement:
 * 101 to cancel, 100 to use, and 104 to request or edit. bind stores the achievement in a field
 * that applyBackground, applyTextColor and the click handlers read, so those run only after it is
 * set.
 */
package fame;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortefen.mykara.R;

import app.callbacks.ValueCallback2;
import app.model2.Achievement;
import app.system.AppUtils;
import app.util.ViewUtils;
import app.util2.AppHelper;

public class FameViewHolder extends RecyclerView.ViewHolder {
    View view;
    Achievement request;
    ValueCallback2 listener;

    public FameViewHolder(View rootView, ValueCallback2 listener) {
        super(rootView);
        this.view = rootView;
        this.listener = listener;
    }

    void applyBackground() {
        // Uses the same 6dp rounded shape as the request form, painted with the title's parsed
        // background color.
        float radius = ViewUtils.dpToPx(6);
        float[] outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape shape = new RoundRectShape(outerR, null, new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        ShapeDrawable background = new ShapeDrawable(shape);
        background.getPaint().setColor(request.parseTitleBgColor());
        view.findViewById(R.id.fameBackgroundFrame).setBackground(background);
    }

    void applyTextColor() {
        ((TextView) view.findViewById(R.id.fameText)).setTextColor(request.parseTitleColor());

    }


    public void bind(Achievement request) {
        this.request = request;
        TextView fameText = view.findViewById(R.id.fameText);
        Button btnRequest = view.findViewById(R.id.btnRequestFame);
        Button btnWait = view.findViewById(R.id.btnWaitApprove);
        Button btnCancel = view.findViewById(R.id.btnCancelFame);
        TextView tvState = view.findViewById(R.id.tvState);
        // All three buttons are hidden first because rows are recycled, and each branch then shows
        // only its own buttons.
        btnRequest.setVisibility(View.GONE);
        btnWait.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        applyTextColor();
        applyBackground();
        fameText.setClickable(false);
        // 1: waiting for approval, 2: approved, 3: rejected
        if (request.getCreationType() == 1) {
            fameText.setText(request.getTitle());
            fameText.setVisibility(View.VISIBLE);
            btnWait.setVisibility(View.VISIBLE);
            tvState.setText(R.string.fame_self_request_wait);
            tvState.setTextColor(AppHelper.getColorCompat(view.getContext(), R.color.black));
        } else if (request.getCreationType() == 2) {
            fameText.setText(request.getTitle());
            fameText.setVisibility(View.VISIBLE);
            // Whether the title belongs to the current user decides between the cancel button
            // (101) and the use button (100).
            if (request.isCurrentUser()) {
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the field rather than the bind argument, so a recycled holder
                        // reports the achievement it was bound to last.
                        listener.onValue(101, FameViewHolder.this.request);
                    }
                });
            } else {

                btnRequest.setText(R.string.use);
                btnRequest.setVisibility(View.VISIBLE);
                btnRequest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onValue(100, FameViewHolder.this.request);
                    }
                });
            }
            if (request.isExpired()) {
                tvState.setText(R.string.effect_expired);
                tvState.setTextColor(AppHelper.getColorCompat(view.getContext(), R.color.red));
            } else {
                // Expiry is in epoch seconds and is compared with the current time in seconds,
                // with the day count rounded up. For example, 90000 seconds left gives 90000/86400
                // ≈ 1.04, shown as 2. A value of 0 or less shows the general description instead.
                long expiredDate = request.getExpiredTime();
                if (expiredDate > 0) {
                    long now = System.currentTimeMillis() / 1000L;
                    int secs = (int) Math.ceil((float) (expiredDate - now) / 86400.0f); //convert second to day
                    if (secs < 0) secs = 1;
                    String s = tvState.getContext().getString(R.string.effect_remains_to_expire);
                    tvState.setText(String.format(s, secs));
                    tvState.setTextColor(AppHelper.getColorCompat(view.getContext(), R.color.black));
                } else {
                    tvState.setText(R.string.fame_self_request_desc);
                    tvState.setTextColor(AppHelper.getColorCompat(view.getContext(), R.color.black));

                }
            }
        } else {
            // Any type other than 1 or 2, including 3, shows the editable row. Tapping either the
            // text or the button sends 104.
            fameText.setVisibility(View.VISIBLE);
            fameText.setClickable(true);
            if (request.getTitle() == null || request.getTitle().length() == 0) {
                fameText.setText(R.string.self_fame_hint);
                // The gray hint color replaces the color set by applyTextColor only when the title
                // is empty.
                fameText.setTextColor(AppUtils.getColor(fameText.getContext(), R.color.text_gray));
            } else {
                fameText.setText(request.getTitle());

            }
            btnRequest.setText(R.string.self_request);
            btnRequest.setVisibility(View.VISIBLE);
            btnWait.setVisibility(View.GONE);
            btnRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onValue(104, FameViewHolder.this.request);
                }
            });
            fameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onValue(104, FameViewHolder.this.request);
                }
            });

            // Type 3 changes only the status line, to the red rejected notice. The row stays
            // editable, so a new request can be made.
            if (request.getCreationType() == 3) {
                tvState.setText(R.string.fame_self_request_rejected);
                tvState.setTextColor(AppHelper.getColorCompat(view.getContext(), R.color.red));

            } else {
                tvState.setText(R.string.fame_self_request_desc);
                tvState.setTextColor(AppHelper.getColorCompat(view.getContext(), R.color.black));
            }
        }
    }


}
