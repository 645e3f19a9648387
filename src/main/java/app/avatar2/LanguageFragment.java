/*
 * Lets the user pick a song language from a list and save it to the server. setupViews fills
 * LanguageSongAdapter from AppConfig's language list and preselects the profile's current code.
 * The adapter reports taps through onLanguageSelected, which stores the code in selectedCode. Done
 * calls saveLanguage, which loads data for that code through ServerApi2 and, on success, returns
 * to the previous tab and posts the selected code on EventBus.
 */
package app.avatar2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.login.LanguageSongAdapter;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.event.StringHolder;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;
import v9.AppConfig;
import app.util.LoadingDialog;
import app.util.NetworkUtils;
import app.util.ToastHelper;

import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

public class LanguageFragment extends Fragment implements View.OnClickListener, LanguageSongAdapter.OnLanguageSelectedListener {
	private TextView titleText;
	private TextView doneText;
	private ImageView backImage;
	private ListView listView;
	private LanguageSongAdapter adapter;
	private LoadingDialog loadingDialog;
	private String selectedCode = "";
	private MainActivity activity;
	private FragmentSwitcher switcher;
	private FragmentTabsAdapter toolbarHelper;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// When the host is not MainActivity these fields stay null, yet onClick, setupViews and
		// saveLanguage all use activity.
		if (context instanceof MainActivity) {
			activity = (MainActivity) context;
			switcher = activity.getFragmentSwitcher();
			toolbarHelper = activity.getPagerAdapter();
		}
	}

	@Override
	public void onClick(View v) {
		// Any other click, the back image here, returns to the previous tab without saving.
		if (v.getId() == R.id.tvDone)
			saveLanguage();
		else
			activity.showPreviousTab();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_set_language, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews(view);
	}

	/**
	 * The list holds flat pairs, each even index followed by its value at the next odd index. The
	 * method returns the even index of the first pair whose value contains code, or 0 if none
	 * does. For example, with [a, en, b, vi] and code vi it returns 2.
	 */
	private int indexOfLanguage(String code) {
		Vector langList = AppConfig.getLanguageList();
		for (int i = 0; i < langList.size(); i = i + 2) {
			String value = "" + langList.get(i + 1);
			if (value.contains(code)) {
				return i;
			}
		}
		return 0;
	}

	private void setupViews(View v) {
		listView = v.findViewById(R.id.lvLanguage);
		backImage = v.findViewById(R.id.imgBack);
		titleText = v.findViewById(R.id.tvTitle);
		doneText = v.findViewById(R.id.tvDone);
		backImage.setVisibility(View.VISIBLE);
		doneText.setVisibility(View.VISIBLE);
		doneText.setOnClickListener(this);
		backImage.setOnClickListener(this);
		titleText.setText(getResources().getString(R.string.set_language_song));
		doneText.setText(getString(R.string.set_done));
		adapter = new LanguageSongAdapter(activity);
		 adapter.setSelectionListener(this);
		listView.setAdapter(adapter);
		adapter.addLanguages(AppConfig.getLanguageList());

		String code = AppConfig.getCurrentProfile().user.languageCode;
		// An empty profile code falls back to en.
		if (TextUtils.isEmpty(code)) code = "en";//english is default
		int index = indexOfLanguage(code);
		// Halving turns the pair index into a row number, so pair index 2 selects row 1.
		adapter.setSelectedIndex(index / 2);
		loadingDialog = new LoadingDialog(activity);
	}

	private void saveLanguage() {
		if (!NetworkUtils.isConnected(activity)) {
			ToastHelper.showSuccessToast(activity, getResources().getString(R.string.internet_offline));
			return;
		}
		// showNewLoading returns the dialog to keep, which replaces the field.
		if (loadingDialog != null && !loadingDialog.isShowing())
			loadingDialog = loadingDialog.showNewLoading(false);
		// selectedCode stays empty until the user taps a row, so saving without a tap sends en.
		String code = selectedCode;
		if (TextUtils.isEmpty(code)) code = "en";
		ServerApi2.loadByLanguageCode(AppConfig.getCurrentProfile(), code, new ServerApi2.DataCallback() {
			@Override
			public void onData(SessionManager session, int type, Object data, String error) {
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
				if (error == null) {
					activity.showPreviousTab();
					final String language = selectedCode;
					EventBus.getDefault().post(new StringHolder(language));
				} else
					ToastHelper.showSuccessToast(activity, error);

			}
		});

	}

	@Override
	public void onLanguageSelected(String code) {
		// Only records the code; nothing is sent until Done.
		selectedCode = code;
	}
}
