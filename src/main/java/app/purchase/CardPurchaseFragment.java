/*
 * Runs a scratch-card redemption form: the user picks one of three carriers, picks one of six face
 * values and enters the serial and the code. Continue checks the inputs, asks for confirmation and
 * then submits through Api.redeemSerialCode while a loading dialog shows. On success the text
 * fields are cleared and a ValueHolder with number 9 is posted on EventBus, which
 * DiamondPurchaseFragment uses to refresh the shown diamond balance.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.tortefen.mykara.R;

import app.event.ValueHolder;
import app.model2.Api;
import app.util.LoadingDialog;
import app.util.ToastHelper;

import org.greenrobot.eventbus.EventBus;

public class CardPurchaseFragment extends Fragment implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();
    private View rootView;
    private Context context;
    private Activity activity;
    private LoadingDialog loadingDialog;

    private RelativeLayout viettelCard, vinaCard, mobiCard;
    private RelativeLayout continueView;

    /**
     * Indexes 0 to 2 hold the Viettel, Vina and Mobi tiles in that order, and selectCardType
     * relies on this order.
     */
    private RelativeLayout cardTypeViews[] = new RelativeLayout[3];
    private RelativeLayout valueViews[] = new RelativeLayout[6];

    /**
     * The index of the highlighted carrier tile; paymentType holds the separate code sent to the
     * API, and onClick always sets both together.
     */
    private int selectedCardType = -1;

    private EditText serialEdit, codeEdit;

    private int paymentType = 0 ; // 1: mobifone, 2: viettel, 3: vinaphone
    /**
     * Zero means no face value has been picked, and confirmPurchase refuses to continue in that
     * case.
     */
    int selectedValue = 0 ; //value of voucher

    private void initViews(View rootView) {
        viettelCard = (RelativeLayout) rootView.findViewById(R.id.card_viettel);
        vinaCard = (RelativeLayout) rootView.findViewById(R.id.card_vina);
        mobiCard = (RelativeLayout) rootView.findViewById(R.id.card_mobi);
        continueView = (RelativeLayout) rootView.findViewById(R.id.continue_view);

        serialEdit = (EditText) rootView.findViewById(R.id.edt_serial_number);
        codeEdit = (EditText) rootView.findViewById(R.id.edt_card_code);

        continueView.setOnClickListener(this);
        viettelCard.setOnClickListener(this);
        vinaCard.setOnClickListener(this);
        mobiCard.setOnClickListener(this);

        cardTypeViews[0] = viettelCard;
        cardTypeViews[1] = vinaCard;
        cardTypeViews[2] = mobiCard;

        // valueIds and valueNums are parallel arrays, and each tile's tag is its number times
        // 1000, so the card_50 tile carries 50000.
        int valueIds[] = new int[]{R.id.card_10, R.id.card_20, R.id.card_50,
                R.id.card_100, R.id.card_200, R.id.card_500};
        int valueNums[] = new int[]{10, 20, 50, 100, 200, 500};

        // The bound 6 matches both arrays and the length of valueViews.
        for ( int i=0; i < 6; i++ ) {
            valueViews[i] = (RelativeLayout) rootView.findViewById(valueIds[i]);
            valueViews[i].setOnClickListener(valueClickListener);
            valueViews[i].setTag(valueNums[i] * 1000 );
        }

        // Viettel starts selected, with payment code 2 to match the card_viettel case in onClick;
        // no face value is preselected, so selectedValue stays 0.
        selectCardType(0);
        paymentType = 2;
    }

    View.OnClickListener valueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.getId();
            // Clearing every tile before marking the tapped one keeps exactly one value
            // highlighted.
            for (RelativeLayout valueView : valueViews) valueView.setSelected(false);
            ((RelativeLayout) view).setSelected(true);

            // The tag is the Integer stored in initViews and is unboxed here, so only tiles given
            // a tag can use this listener.
            selectedValue = (int)view.getTag();
        }
    };

    private void selectCardType(int type) {
        // The same pattern as the value tiles: clear every carrier tile, then mark one.
        for (int i = 0; i < cardTypeViews.length; i++) {
            cardTypeViews[i].setSelected(false);
        }

        cardTypeViews[type].setSelected(true);
        selectedCardType = type;
    }

    private void confirmPurchase() {
        Log.d(tag, "onClick: continue");

        // The serial is trimmed before the empty check, while the code is checked and sent exactly
        // as typed.
        final String serial = serialEdit.getText().toString().trim();
        final String code = codeEdit.getText().toString();

        // The checks run in order (serial, code, value); the first one that fails shows its
        // message and stops.
        if (serial.equals("")) {
            ToastHelper.showSuccessToast(activity, getString(R.string.serial_require));
        } else if (code.equals("")) {
            ToastHelper.showSuccessToast(activity, getString(R.string.scratch_code_require));
        } else if ( selectedValue == 0 ) {
            ToastHelper.showSuccessToast(activity, getString(R.string.scratch_cardvalue_require));
        } else {
            // Submission happens only from the positive button; cancel just dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.do_you_want_to_purchase)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            submitCard(serial, code);
                        }
                    }).setNegativeButton(R.string.cancel2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void submitCard(String serial, final String code) {
          // The dialog stays up until the callback, which hides it on both success and error.
          showLoading();
        Api.redeemSerialCode(requireActivity(), paymentType, code, serial, selectedValue, new Api.ValueCallback2<Integer>() {
            @Override
            public void onResult(Integer amount, String error) {
                // A null error means success, and the credited amount is formatted into the
                // success string.
                if (error == null) {
                    resetForm();
                    ToastHelper.showErrorToast(activity, String.format(context.getResources().getString(R.string.purchase_scratch_success), amount));
                } else {
                    ToastHelper.showSuccessToast(activity, error);
                }

                hideLoading();
            }
        });
    }

    /**
     * Only the text fields are cleared; the selected carrier and value stay as they were for the
     * next card.
     */
    private void resetForm() {
        codeEdit.setText("");
        serialEdit.setText("");

        // Number 9 is the value DiamondPurchaseFragment.onEvent listens for to re-read the diamond
        // balance.
        EventBus.getDefault().post(new ValueHolder(9, null));
    }

    protected void hideLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
    }

    protected void showLoading() {
        try {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                // showNewLoading returns the dialog now showing, which replaces the field so
                // hideLoading dismisses that one.
                loadingDialog = loadingDialog.showNewLoading(false);
            }
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // The host must be an Activity for this cast to succeed.
        this.activity = (Activity) context;
        loadingDialog = new LoadingDialog(activity);
    }

    @Override
    public void onClick(View view) {
        // This handles the carrier tiles and continue only; the value tiles use valueClickListener
        // instead.
        switch (view.getId()){
            case R.id.card_viettel:
                selectCardType(0);
                paymentType = 2;
                break;

            case R.id.card_vina:
                selectCardType(1);
                paymentType = 3;
                break;

            case R.id.card_mobi:
                selectCardType(2);
                paymentType = 1;
                break;

            case R.id.continue_view:
                confirmPurchase();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_purchase_card, null);
        initViews(rootView);
        return rootView;
    }
}
