/*
 * Form for sending a report about a comment with a chosen reason. It collects an email, a subject
 * prefilled from the reason, and a free-text description. The Comment, Record and ReportReason
 * come from newInstance, and onCreateView builds the views once. onResume fills the form on its
 * first run and opens the keyboard on the description. The done view validates the fields and then
 * calls ServerApi2.reportComment. After the server answers, a toast is shown and the screen closes
 * the same way the back button closes it.
 */
package app.feedback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.HelveticaNeueLightTextView;

import app.util.KeyboardUtils;
import app.util.NetworkUtils;
import app.util.TextHelper;
import app.util.ToastHelper;

import app.model2.BaseModel;
import app.model2.Comment;
import app.model2.Record;
import app.model2.ReportReason;
import app.model2.ServerApi2;

import v9.AppConfig;
public class ReportFragment extends Fragment implements View.OnClickListener {

    public Activity activity;
    private Activity hostActivity;

    private HelveticaNeueLightTextView titleView;
    private HelveticaNeueLightTextView doneView;
    private ImageView backButton;

    private EditText emailField;
    private EditText subjectField;
    private EditText descriptionField;

    private View rootView = null;
    private boolean formFilled = false;

    private Comment comment;
    Record author;
    private ReportReason song;


    /**
     * The three values live in plain fields, not in an arguments bundle, so an instance the system
     * recreates has all of them null.
     */
    public static ReportFragment newInstance(Comment comment, Record author, ReportReason song) {
        ReportFragment fragmentFirst = new ReportFragment();
        fragmentFirst.comment = comment;
        fragmentFirst.song = song;
        fragmentFirst.author = author;
        return fragmentFirst;
    }

    /**
     * Assumes song is set; onCreateView skips this method when it is not.
     */
    public void initViews(View rootView) {
        emailField = rootView.findViewById(R.id.txtEmail);
        descriptionField= rootView.findViewById(R.id.txtDescrip);
        subjectField= rootView.findViewById(R.id.txtSub);
        // onResume's first fill overwrites this value, and for the "other" reason it blanks the
        // subject.
        subjectField.setText(song.reasonText);

        titleView = rootView.findViewById(R.id.tvTitle);
        doneView =  rootView.findViewById(R.id.tvDone);
        backButton =  rootView.findViewById(R.id.imgBack);

        doneView.setVisibility(View.VISIBLE);
        doneView.setOnClickListener(this);
        backButton.setOnClickListener(this);

        titleView.setText(R.string.flag_titler_report);
        doneView.setText(R.string.flag_send);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostActivity = (Activity) context;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgBack) {
            if (hostActivity instanceof MainActivity) {
                ((MainActivity) hostActivity).showPreviousTab();
            } else {
                hostActivity.finish();
            }

            // The keyboard is hidden from all three fields, since any of them may hold focus.
            KeyboardUtils.hideKeyboard(descriptionField);
            KeyboardUtils.hideKeyboard(subjectField);
            KeyboardUtils.hideKeyboard(emailField);
        } else if (v.getId() == R.id.tvDone) {
            // Checks run in order and only the first failure is shown: network, email format, then
            // a non-empty subject and description. For example, a valid email with a blank subject
            // shows flag_subject_null and sends nothing.
            if (NetworkUtils.isNetworkAvailable(hostActivity)) {
                if ( !TextHelper.isValidEmail(emailField.getText().toString())) {
                    ToastHelper.showSuccessToast(getActivity(),getString(R.string.flag_email_null));
                } else if (subjectField.getText().length() == 0) {

                    ToastHelper.showSuccessToast(getActivity(),getString(R.string.flag_subject_null));
                } else if (descriptionField.getText().length() == 0)  {
                    ToastHelper.showSuccessToast(getActivity(),getString(R.string.flag_content_null));
                } else {

                    KeyboardUtils.hideKeyboard(descriptionField);
                    KeyboardUtils.hideKeyboard(subjectField);
                    KeyboardUtils.hideKeyboard(emailField);
                    
                    // All three field values are read when the request is sent; the callback
                    // receives the outcome.
                    ServerApi2.reportComment(comment, author,song, emailField.getText().toString(),
                            subjectField.getText().toString(), descriptionField.getText().toString(), new ServerApi2.MemberCallback() {
                                @Override
                                public void onMember(BaseModel member, ReportReason reason, String err) {
                                    // err is null on success. Whether or not err is set, the
                                    // screen closes afterwards.
                                    if (err == null) {
                                        // Uses the public activity field when something has set
                                        // it, and otherwise the host from onAttach. The message
                                        // text comes from MainActivity's resources.
                                        ToastHelper.showErrorToast((activity==null)?hostActivity:activity, MainActivity.getInstance().getResources().getString(R.string.message_succeed));
                                    } else {

                                        ToastHelper.showSuccessToast((activity==null)?hostActivity:activity, err);
                                    }

                                    if (hostActivity instanceof MainActivity) {
                                        ((MainActivity) hostActivity).showPreviousTab();
                                    } else {
                                        hostActivity.finish();
                                    }
                                }
                            }
                    );
                }
            } else {
                ToastHelper.showSuccessToast(hostActivity,(getString(R.string.internet_offline)));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across onDestroyView, so returning to this fragment reuses it along
        // with any typed text.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_report, container, false);
            // Recreated by the system with no reason: only the bare layout is returned.
            if (song == null) {
                return rootView;
            }
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (song == null) {
            return; // recreated with no reason: the bare layout has nothing to fill
        }
        // Only the first resume fills the form: the email comes from the current profile and the
        // description is cleared. Later resumes keep the text typed before leaving.
        if (!formFilled) {
            formFilled = true;
            emailField.setText(AppConfig.getCurrentProfile().user.email);
            // For the "other" reason the subject starts blank so the user writes one, and the
            // empty-subject check blocks sending until they do.
            if (song.reasonText.equals(getString(R.string.other_resons))) {
                subjectField.setText("");
            } else {
                subjectField.setText(song.reasonText);
            }
            descriptionField.setText("");
        }
        descriptionField.requestFocus();

        // The keyboard is shown 100 ms later, after focus has moved to the description field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(descriptionField);
            }
        }, 100);
    }
}
