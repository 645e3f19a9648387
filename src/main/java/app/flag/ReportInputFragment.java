/*
 * Shows a report form for a UserProfile or Room target under a chosen reason, with the fields
 * validated before sending. The factory supplies the target, the reason and a success listener.
 * Building the views registers a back-press handler on the host BaseActivity, and closing the form
 * removes it. After a successful send a toast appears, and one second later the keyboard hides,
 * the listener runs and the host activity finishes. A failed send shows the server message and
 * keeps the form open.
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
import android.widget.TextView;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.fragment.BaseFragment;

import app.callbacks.StatusCallback;
import v9.AppConfig;
import app.model2.ApiPaths;
import app.model2.BaseModel;
import app.model2.ReportReason;
import app.model2.Room;
import app.model2.ServerApi2;
import app.model2.UserProfile;
import app.util.KeyboardUtils;
import app.util.NetworkUtils;
import app.util.TextHelper;
import app.util.ToastHelper;

public class ReportInputFragment extends BaseFragment implements View.OnClickListener {

    private EditText subjectInput;
    private EditText emailInput;
    private EditText descriptionInput;

    private TextView titleView;
    private TextView sendView;
    private ImageView backView;
    private View rootView = null;
    /**
     * Set by the first onResume, so later resumes keep what the user has typed.
     */
    private boolean formFilled = false;
    /**
     * Runs after a successful send, before the host activity finishes.
     */
    private OnReportSuccessListener successListener;
    private Activity activity;

    /**
     * Only UserProfile and Room targets lead to a send. Any other type makes Done do nothing after
     * validation.
     */
    private BaseModel target;
    private ReportReason reportItem;

    /**
     * Values are stored in plain fields, not arguments, so a fragment recreated by the system has
     * a null target, reason and listener.
     */
    public static ReportInputFragment newInstance(BaseModel target, ReportReason reportItem, OnReportSuccessListener listener) {
        ReportInputFragment fragment = new ReportInputFragment();
        fragment.target = target;
        fragment.reportItem = reportItem;
        fragment.successListener = listener;
        return fragment;
    }

    @Override
    protected void showSuccessMessage(String message) {
        // The toast shows at once. The rest of the close-down waits 1000 ms so the message can be
        // read first.
        ToastHelper.showSuccessToast(requireActivity(), message);
        Handler handler = new Handler();
        Runnable finishTask = new Runnable() {
            @Override
            public void run() {
                // The task can run after the fragment is detached, when requireActivity throws
                // IllegalStateException. The catch keeps that from reaching the handler's thread.
                try {
                    KeyboardUtils.hideKeyboard(descriptionInput);
                    // The listener runs before finish, so the opener can react while the host
                    // activity is still alive.
                    if (successListener != null) successListener.onSuccess();
                    requireActivity().finish();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
        handler.postDelayed(finishTask, 1000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the network check and the offline toast. The cast fails for a context that is
        // not an Activity.
        activity = (Activity) context;
    }

    public ReportInputFragment() {
        // Required empty public constructor
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgBack) {
            // Back removes the back-press handler and closes this fragment instead of finishing
            // the activity.
            closeScreen();
            KeyboardUtils.hideKeyboard(emailInput);
        } else if (id == R.id.tvDone) {
            // Nothing is validated or sent while offline. Only the offline toast shows.
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // Email, subject and description are checked in that order, and only the first
                // failure is reported.
                if (!TextHelper.isEmailAddress(emailInput.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), getString(R.string.flag_email_null));
                } else if (subjectInput.getText().length() == 0)
                    ToastHelper.showErrorToast(getActivity(), getString(R.string.flag_subject_null));
                else if (descriptionInput.getText().length() == 0)
                    ToastHelper.showErrorToast(getActivity(), getString(R.string.flag_content_null));
                else {
                    // No loading indicator is shown on either path, so the user can press Done
                    // again while a request is still pending.
                    if (target instanceof UserProfile) {
                        UserProfile user = (UserProfile) target;
                        ServerApi2.sendUserReport(requireActivity(), user, reportItem, emailInput.getText().toString(),
                                subjectInput.getText().toString(), descriptionInput.getText().toString(), new StatusCallback() {
                                    @Override
                                    public void onStatus(int status, String message) {
                                        if (!isAdded()) return; // the form was left before the answer came
                                        // Only a status equal to ApiPaths.stateActive counts as
                                        // success. Any other status with a null message shows
                                        // nothing and leaves the form as it is.
                                        if (status == ApiPaths.stateActive) {
                                            showSuccessMessage(getString(R.string.success));
                                        } else if (message != null) {
                                            showErrorMessage(message);
                                        }
                                    }
                                });
                    } else if (target instanceof Room) {
                        // A Room target is sent through reportUser with the same three texts. Its
                        // result is handled exactly like the UserProfile path.
                        ServerApi2.reportUser(requireActivity(), target, reportItem,
                                emailInput.getText().toString(), subjectInput.getText().toString(), descriptionInput.getText().toString(), new StatusCallback() {
                                    @Override
                                    public void onStatus(int status, String message) {
                                        if (!isAdded()) return; // the form was left before the answer came
                                        if (status == ApiPaths.stateActive) {
                                            showSuccessMessage(getString(R.string.success));
                                        } else if (message != null) {
                                            showErrorMessage(message);
                                        }
                                    }
                                });
                    }
                }
            } else ToastHelper.showErrorToast(activity, getString(R.string.internet_offline));

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and wired once per instance, which also keeps the back-press
        // handler from being registered twice by initViews.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_report, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume fills the email from the profile, presets the subject from the reason,
        // and clears the description; later resumes keep what the user typed.
        if (!formFilled) {
            formFilled = true;
            // The email is prefilled from the current profile's user, which must be present when
            // the form first resumes.
            emailInput.setText(AppConfig.getCurrentProfile().user.email);
            // The subject stays empty only when the reason text equals the localized "other"
            // string. Otherwise the reason text becomes the subject.
            if (reportItem.reasonText.equals(getString(R.string.other_resons))) {
                subjectInput.setText(""); // no preset subject for the "other" reason
            } else subjectInput.setText(reportItem.reasonText); // subject from the selected reason

            descriptionInput.setText(""); // clear content
        }
        // Focus and the keyboard are requested on every resume, not only the first.
        descriptionInput.requestFocus();
        // The keyboard request runs 100 ms later through a Handler, after this resume pass has
        // returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(descriptionInput);
            }
        }, 100);
    }

    /**
     * Added in initViews and removed in closeScreen, so back presses reach this form only while it
     * is open. It always reports the press as handled.
     */
    BaseActivity.BackPressHandler backHandler = new BaseActivity.BackPressHandler() {
        @Override
        public boolean consumeBack() {
            closeScreen();
            return true;
        }
    };

    /**
     * Removes the handler before closing, so a later back press is not routed to a fragment that
     * has already closed. The host must be a BaseActivity or the cast throws.
     */
    void closeScreen() {
        ((BaseActivity) getActivity()).removeBackPressHandler(backHandler);
        closeFragment(true);
    }

    public void initViews(View view) {
        ((BaseActivity) getActivity()).addBackPressHandler(backHandler);
        emailInput = view.findViewById(R.id.txtEmail);
        descriptionInput = view.findViewById(R.id.txtDescrip);
        subjectInput = view.findViewById(R.id.txtSub);
        titleView = view.findViewById(R.id.tvTitle);
        sendView = view.findViewById(R.id.tvDone);
        backView = view.findViewById(R.id.imgBack);

        sendView.setVisibility(View.VISIBLE);
        sendView.setOnClickListener(this);
        backView.setOnClickListener(this);

        titleView.setText(R.string.flag_titler_report);
        sendView.setText(R.string.flag_send);
    }

    /**
     * Implemented by the screen that opens this form, so it can react to a completed report.
     */
    interface OnReportSuccessListener {
        void onSuccess();
    }
}
