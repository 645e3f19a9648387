/*
 * Shows a report form with email, subject and description fields, and sends a report about either
 * a Record or a Room under a chosen reason. One of the two factories sets the target and the
 * reason. onAttach keeps the host activity, and from a MainActivity host it also takes the pager
 * adapter and fragment switcher. onCreateView inflates the layout once and wires it only when a
 * reason is present, and the first onResume fills the form. Send checks the network and the three
 * fields, then calls the API that matches the target with loading shown. On success it returns to
 * the previous tab or finishes the activity.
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
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.callbacks.StatusCallback;
import v9.AppConfig;
import app.model2.BaseModel;
import app.model2.Record;
import app.model2.ReportReason;
import app.model2.Room;
import app.model2.ServerApi;
import app.model2.ServerApi2;
import app.util.KeyboardUtils;
import app.util.NetworkUtils;
import app.util.TextHelper;
import app.util.ToastHelper;

import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;

public class ReportEmailFragment extends BaseFragment implements View.OnClickListener {


    private EditText subjectInput;
    private EditText emailInput;
    private EditText descriptionInput;

    private HelveticaNeueLightTextView titleView;
    private HelveticaNeueLightTextView sendView;
    private ImageView backView;
    /**
     * The inflated view is kept across view recreations, so the layout is inflated and wired only
     * once per instance.
     */
    private View rootView = null;
    /**
     * Set by the first onResume, so later resumes don't overwrite text the user has already typed.
     */
    private boolean formFilled = false;
    private Activity hostActivity;
    /**
     * At most one of reportTarget and reportTargetSecondary is set, depending on which factory
     * built the instance. Send checks reportTarget first.
     */
    private Record reportTarget;
    private Room reportTargetSecondary;
    /**
     * The reason chosen before this form. Its text presets the subject, and null means the
     * fragment was built without a factory, so the form is never wired.
     */
    private ReportReason reportItem;

    /**
     * Fields are assigned directly, not through fragment arguments, so a fragment the system
     * recreates with the empty constructor has all of them null.
     */
    public static ReportEmailFragment newInstance(Record reportTarget, ReportReason reportItem) {
        ReportEmailFragment fragment = new ReportEmailFragment();
        fragment.reportTarget = reportTarget;
        fragment.reportItem = reportItem;
        return fragment;
    }

    public static ReportEmailFragment newInstanceForRoom(Room reportTarget, ReportReason reportItem) {
        ReportEmailFragment fragment = new ReportEmailFragment();
        fragment.reportTargetSecondary = reportTarget;
        fragment.reportItem = reportItem;
        return fragment;
    }

    /**
     * When set from outside, this is the context for the Record success toast in place of
     * hostActivity.
     */
    public Activity parentActivity;
    /**
     * Both are filled only when the fragment is attached to MainActivity, and stay null with any
     * other host.
     */
    private FragmentTabsAdapter adapter;
    private FragmentSwitcher fragmentSwitcher;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the context is not an Activity. The back and send
        // paths both rely on hostActivity being set here.
        hostActivity = (Activity) context;
        if (context instanceof MainActivity) {
            adapter = ((MainActivity) hostActivity).getPagerAdapter();
            fragmentSwitcher = ((MainActivity) hostActivity).getFragmentSwitcher();
        }
    }

    public ReportEmailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onClick(View v) {
        // Back and Done both route here and are told apart by view id.
        int id = v.getId();
        if (id == R.id.imgBack) {
            // Inside MainActivity, back returns to the previous tab. In any other host the whole
            // activity closes.
            if (hostActivity instanceof MainActivity) {
                ((MainActivity) hostActivity).showPreviousTab();
            } else hostActivity.finish();
            KeyboardUtils.hideKeyboard(emailInput);
        } else if (id == R.id.tvDone) {
            // The network is checked before any field, so an offline user sees only the offline
            // toast.
            if (NetworkUtils.isNetworkAvailable(hostActivity)) {
                // Checks run in the order email, subject, description and stop at the first
                // failure. For example, a valid email with an empty subject shows only the subject
                // error, even if the description is also empty.
                if (!TextHelper.isValidEmail(emailInput.getText().toString())) {
                    ToastHelper.showErrorToast(getActivity(), getString(R.string.flag_email_null));
                } else if (subjectInput.getText().length() == 0)
                    ToastHelper.showErrorToast(getActivity(), getString(R.string.flag_subject_null));
                else if (descriptionInput.getText().length() == 0)
                    ToastHelper.showErrorToast(getActivity(), getString(R.string.flag_content_null));
                else {

                    // A Record target goes through ServerApi2 and a Room target through ServerApi.
                    // If neither is set, nothing is sent and no loading is shown.
                    if (reportTarget != null) {
                        showLoading();
                        ServerApi2.sendReport(requireActivity(), reportTarget, reportItem, emailInput.getText().toString(), subjectInput.getText().toString(), descriptionInput.getText().toString(), new ServerApi2.MemberCallback() {
                            @Override
                            public void onMember(BaseModel member, ReportReason report, String msg) {
                                // Loading is hidden before msg is checked, so it ends on both
                                // success and failure.
                                hideLoading();
                                // A non-null msg means the report failed. The form stays open with
                                // the typed text, so the user can send again.
                                if (msg != null) {
                                    ToastHelper.showErrorToast(hostActivity, msg);
                                    return;
                                }
                                // The success toast goes to parentActivity when one was given,
                                // otherwise to the host activity.
                                ToastHelper.showSuccessToast(parentActivity == null ? hostActivity : parentActivity, hostActivity.getString(R.string.message_succeed));

                                if (hostActivity instanceof MainActivity) {
                                    ((MainActivity) hostActivity).showPreviousTab();
                                } else hostActivity.finish();
                                KeyboardUtils.hideKeyboard(descriptionInput);
                            }
                        });
                    } else if (reportTargetSecondary != null) {
                        showLoading();
                        // The ok value is never read: a null msg alone counts as success, and any
                        // other msg is shown as an error.
                        ServerApi.sendReport(requireActivity(), reportTargetSecondary, reportItem, emailInput.getText().toString(), subjectInput.getText().toString(), descriptionInput.getText().toString(), new StatusCallback() {
                            @Override
                            public void onStatus(int ok, String msg) {
                                hideLoading();
                                if (!isAdded()) return; // the screen was left before the answer came
                                if (msg == null) {
                                    ToastHelper.showSuccessToast(requireActivity(), getString(R.string.message_succeed));

                                    if (hostActivity instanceof MainActivity) {
                                        ((MainActivity) hostActivity).showPreviousTab();
                                    } else hostActivity.finish();
                                } else ToastHelper.showErrorToast(requireActivity(), msg);

                            }
                        });
                    }

                }
            } else ToastHelper.showErrorToast(hostActivity, getString(R.string.internet_offline));

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A second onCreateView returns the same cached view without inflating or wiring it again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_report, container, false);
            // Recreated by the system with no reason: only the bare layout is returned.
            if (reportItem == null) {
                return rootView;
            }
            // Views are looked up and listeners attached only on this path, so onClick and
            // onResume can reach the fields only when reportItem is present.
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reportItem == null) {
            return; // recreated with no reason: the bare layout has nothing to fill
        }
        // Only the first resume fills the form: the email comes from the current profile and the
        // description is cleared. Later resumes keep the text typed before leaving.
        if (!formFilled) {
            formFilled = true;
            // The email comes from AppConfig's current profile, which must have a user at this
            // point or this line throws.
            emailInput.setText(AppConfig.getCurrentProfile().user.email);
            // The reason text is compared with the localized "other" string, so the subject stays
            // empty only when the reason carries exactly that text.
            if (reportItem.reasonText.equals(getString(R.string.other_resons))) {
                subjectInput.setText(""); // no preset subject for the "other" reason
            } else subjectInput.setText(reportItem.reasonText); // subject from the selected reason

            descriptionInput.setText(""); // clear content
        }
        // Focus goes to the description on every resume, including after the user returns to a
        // partly filled form.
        descriptionInput.requestFocus();
        // The keyboard request is posted to run 100 ms later instead of being called directly, so
        // it runs after this resume pass has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(descriptionInput);
            }
        }, 100);
    }

    /**
     * Binds the three inputs and the header views. It must run before onResume, which writes into
     * the inputs.
     */
    public void initViews(View view) {
        subjectInput = view.findViewById(R.id.txtSub);
        emailInput = view.findViewById(R.id.txtEmail);
        descriptionInput = view.findViewById(R.id.txtDescrip);

        titleView = view.findViewById(R.id.tvTitle);
        sendView = view.findViewById(R.id.tvDone);
        backView = view.findViewById(R.id.imgBack);

        // Done is shown and both Done and back use this fragment as their listener.
        sendView.setVisibility(View.VISIBLE);
        sendView.setOnClickListener(this);
        backView.setOnClickListener(this);

        titleView.setText(R.string.flag_titler_report);
        sendView.setText(R.string.flag_send);
    }
}
