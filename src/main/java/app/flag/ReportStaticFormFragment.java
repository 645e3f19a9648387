/*
 * Shows a report form for a Song under a chosen reason and sends the email, subject and
 * description through sendReportSubmission. The song and the reason sit in static fields, so every
 * instance shares them and each newInstance call replaces them for all instances. Send checks the
 * network and the fields, then posts without showing loading. On success the form returns to the
 * previous tab in MainActivity or finishes the activity. The first resume fills the form from the
 * current profile and the reason.
 */
package app.flag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;
import com.tortefen.mykara.fragment.BaseFragment;

import v9.AppConfig;
import app.model2.BaseModel;
import app.model2.ReportReason;
import app.model2.ServerApi2;
import app.model2.Song;
import app.util.KeyboardUtils;
import app.util.NetworkUtils;
import app.util.TextHelper;
import app.util.ToastHelper;

public class ReportStaticFormFragment extends BaseFragment implements View.OnClickListener {


    private EditText subjectInput;
    private EditText emailInput;
    private EditText descriptionInput;

    private HelveticaNeueLightTextView titleView;
    private HelveticaNeueLightTextView sendView;
    private ImageView backView;
    private View rootView = null;
    /**
     * Set by the first onResume, so later resumes keep the typed text.
     */
    private boolean formFilled = false;
    /**
     * When set from outside, this is the context for the toasts in the send callback. When null,
     * the attached activity is used.
     */
    public Activity hostActivity;
    /**
     * Static: the value stays in the class after this fragment is gone, and a second newInstance
     * overwrites it for any instance still open.
     */
    private static Song reportTarget;
    private static ReportReason reportItem;

    /**
     * Set in onAttach and used for the network check, the offline toast and closing the screen.
     */
    private Activity activity;

    public static ReportStaticFormFragment newInstance(Song reportTarget, ReportReason reportItem) {
        ReportStaticFormFragment fragment = new ReportStaticFormFragment();
        // These assignments go to the static fields through the instance reference, so they affect
        // every instance.
        fragment.reportTarget = reportTarget;
        fragment.reportItem = reportItem;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for a context that is not an Activity.
        activity = (Activity) context;
    }

    public ReportStaticFormFragment() {
        // Required empty public constructor
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgBack) {
            // Back returns to the previous tab inside MainActivity, otherwise it finishes the host
            // activity.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).showPreviousTab();
            } else activity.finish();
            KeyboardUtils.hideKeyboard(emailInput);
        } else if (id == R.id.tvDone) {
            // Offline presses show only the offline toast and check no fields.
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // Checks stop at the first failure, in the order email, subject, description.
                if (!TextHelper.isValidEmail(emailInput.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), getString(R.string.flag_email_null));
                } else if (subjectInput.getText().length() == 0)
                    ToastHelper.showErrorToast(getActivity(), getString(R.string.flag_subject_null));
                else if (descriptionInput.getText().length() == 0)
                    ToastHelper.showErrorToast(getActivity(), getString(R.string.flag_content_null));
                else {
                    // No activity is passed and no loading is shown, so the form stays usable
                    // while the request is in flight.
                    ServerApi2.sendReportSubmission(reportTarget, reportItem, emailInput.getText().toString(), subjectInput.getText().toString(), descriptionInput.getText().toString(), new ServerApi2.MemberCallback() {
                        @Override
                        public void onMember(BaseModel member, ReportReason report, String msg) {
                            if (msg != null) { // refused or not delivered: the form stays open
                                ToastHelper.showSuccessToast(hostActivity == null ? activity : hostActivity, msg);
                                return;
                            }
                            // The success text is read through MainActivity.getInstance(), so that
                            // instance must exist when the answer arrives.
                            ToastHelper.showSuccessToast(hostActivity == null ? activity : hostActivity, MainActivity.getInstance().getResources().getString(R.string.message_succeed));

                            // The screen closes only after a successful send, back to the previous
                            // tab or by finishing the activity.
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).showPreviousTab();
                            } else activity.finish();


                            KeyboardUtils.hideKeyboard(descriptionInput);
                        }
                    });
                }
            } else ToastHelper.showErrorToast(activity, getString(R.string.internet_offline));

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and wired once, and later calls reuse the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_report, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume fills the email and subject and clears the description; later resumes
        // keep what the user typed.
        if (!formFilled) {
            formFilled = true;
            // The email is prefilled from the current profile's user, which must exist here.
            emailInput.setText(AppConfig.getCurrentProfile().user.email);
            // reportItem is static, so the subject comes from the most recent newInstance call,
            // not necessarily the one that created this instance.
            if (reportItem.reasonText.equals(getString(R.string.other_resons))) {
                subjectInput.setText(""); // no preset subject for the "other" reason
            } else subjectInput.setText(reportItem.reasonText); // subject from the selected reason

            descriptionInput.setText(""); // clear content
        }
        // Focus and the keyboard are requested on every resume.
        descriptionInput.requestFocus();
        // The keyboard request runs 100 ms later through a Handler, after onResume has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(descriptionInput);
            }
        }, 100);
    }

    public void initViews(View view) {
        emailInput = view.findViewById(R.id.txtEmail);
        descriptionInput = view.findViewById(R.id.txtDescrip);
        subjectInput = view.findViewById(R.id.txtSub);

        titleView = view.findViewById(R.id.tvTitle);
        sendView = view.findViewById(R.id.tvDone);
        backView = view.findViewById(R.id.imgBack);

        // Done and back both route to onClick, which tells them apart by view id.
        sendView.setVisibility(View.VISIBLE);
        sendView.setOnClickListener(this);
        backView.setOnClickListener(this);

        titleView.setText(R.string.flag_titler_report);
        sendView.setText(R.string.flag_send);
    }
}
