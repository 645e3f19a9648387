/*
 * Lets the user edit their account: name, status, avatar, cover image, birthday and location
 * sharing, shown as a page in the host activity's fragment pager. Views are filled from the
 * current profile in AppConfig when the view is created, on every resume, and on a matching
 * EventBus event. Cover choices, and avatar choices after permission code 1003 is granted, go
 * through a bottom sheet whose camera and library listeners launch ImagePickerActivity; cropped
 * paths come back through onActivityResult and are held until Done. Done validates the name and
 * hands every value to the host activity through UpdateAccountListener. Back and the sub-page rows
 * add or remove pages through the activity's FragmentTabsAdapter and FragmentSwitcher.
 */
package app.avatar2;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;
import com.tortefen.mykara.utils.fragmentswitcher.FragmentSwitcher;

import app.util.KeyboardUtils;
import app.util.TimeFormatter;
import app.util.ToastHelper;

import app.avatar.AvatarUploadFragment;

import app.imageloader.ImageLoaderUtil;

import com.tortefen.mykara.utils.fragmentswitcher.FragmentTabsAdapter;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;

import com.bumptech.glide.signature.ObjectKey;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.event.ValueHolder;

import app.model2.UserProfile;

import v9.AppConfig;
public class EditAccountFragment extends BaseFragment implements View.OnClickListener {

    private ImageView ivClearName;
    private ImageView ivClearStatus;
    private AvatarImage avatar;
    private ImageView cover;
    private CheckBox cbShareLocation;
    private EditText edtName;
    private EditText edtStatus;
    private UpdateAccountListener listener;
    private FragmentSwitcher fragmentSwitcher;
    private FragmentTabsAdapter pagerAdapter;
    private ImageView imgBack;
    private TextView tvTitle;
    private TextView tvDone;
    private RelativeLayout rlChoosePhoto;
    private RelativeLayout rlChooseCover;
    private LinearLayout llChangePass;
    private RelativeLayout rlChangePass;
    private RelativeLayout rlName;
    private Drawable defaultAvatar;
    /**
     * Set in onAttach and read directly by the click listeners and pick runnables in this package.
     */
    Activity activity;
    private RelativeLayout rlChangeLanguage;
    private TextView tvLanguage;
    /**
     * These match the codes 1 and 2 that the pick runnables test to choose 400 or 1024 pixel
     * crops, and onActivityResult routes results back by them.
     */
    private final int requestAvatar = 1;
    private final int requestCover = 2;
    /**
     * Set in initViews and read by CameraPickRunnable, which shows a toast instead of opening the
     * camera while it is false.
     */
    boolean hasCamera = false;
    /**
     * These stay empty until a crop result arrives; Done sends them as they stand, so an empty
     * string means no new image was chosen.
     */
    private String avatarPath = "";
    private String coverPath = "";
    private TextView tvBirthday;
    /**
     * True only after a valid date is picked in this session; while it is false, Done sends an
     * empty birthday even if tvBirthday shows the stored one.
     */
    private boolean birthdaySet = false;
    /**
     * Filled by the date picker's callback; because only year, month and date are set, it keeps
     * the time of day from when the fragment was created.
     */
    Calendar birthday = Calendar.getInstance();
    /**
     * Both bounds are exclusive: the date must lie after the parsed 1900-01-01 value and before
     * the current time. A date picked as today keeps this field's earlier time of day, so its
     * millis fall below now and it passes; any later day fails.
     */
    private boolean isValidBirthday(Calendar calendar) {
        long min = TimeFormatter.parseDate("1900-01-01", "yyyy-MM-dd");
        long max = System.currentTimeMillis();
        if (min < calendar.getTimeInMillis() && max > calendar.getTimeInMillis())
            return true;
        return false;
    }
    /**
     * Reads the list as pairs, the even index holding the entry shown in tvLanguage and the odd
     * index a code string matched by substring. Example: for the pairs X, "en", Y, "vi" and the
     * code "vi", i reaches 2 and Y is returned. With no match the index stays 0, so the first
     * entry is returned; a list of odd size would fail on get(i+1).
     */
    private String findLanguageCode(String languageCode) {
        Vector languages = AppConfig.getLanguageList();
        int index = 0;
        for (int i=0; i<languages.size(); i+=2) {
            if ((languages.get(i+1)+"").contains(languageCode)) {
                index = i;
                break;
            }
        }
        return (String) languages.elementAt(index);
    }
    private void initViews(View view) {
        // Either a back or a front camera counts, so devices with only a front camera can still
        // use the camera row.
        hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

        int avatarMeId = R.attr.avatar_me_larger;
        int[] attrs = new int[]{avatarMeId};
        // Resolves the theme's avatar_me_larger attribute to the drawable that onActivityResult
        // uses as the avatar placeholder; the TypedArray is recycled once it has been read.
        TypedArray ta = activity.obtainStyledAttributes(attrs);
        defaultAvatar = ta.getDrawable(0);
        ta.recycle();

        ivClearName = view.findViewById(R.id.imgCleartext);
        ivClearStatus = view.findViewById(R.id.imgCleartext2);
        ivClearName.setOnClickListener(this);
        ivClearStatus.setOnClickListener(this);
        rlChangePass = view.findViewById(R.id.rlChangePass);
        rlChangePass.setOnClickListener(this);
        rlName = view.findViewById(R.id.rlName);
        tvDone = view.findViewById(R.id.tvDone);
        tvDone.setVisibility(View.VISIBLE);
        tvDone.setOnClickListener(this);
        tvTitle = view.findViewById(R.id.tvTitle);
        imgBack = view.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        rlChoosePhoto = view.findViewById(R.id.choosePhoto);
        rlChoosePhoto.setOnClickListener(this);
        rlChooseCover = view.findViewById(R.id.chooseCover);
        rlChooseCover.setOnClickListener(this);
        llChangePass = view.findViewById(R.id.changePass);
        llChangePass.setOnClickListener(this);
        rlChangeLanguage = view.findViewById(R.id.changeLanguage);
        rlChangeLanguage.setOnClickListener(this);
        avatar = view.findViewById(R.id.avatar);
        cover = view.findViewById(R.id.cover);
        cbShareLocation = view.findViewById(R.id.btn_share_location);

        edtName = view.findViewById(R.id.name);
        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon shows only while the name has text, and clearing through the icon
                // hides it again through this same callback.
                if (s.length() > 0) {
                    ivClearName.setVisibility(View.VISIBLE);
                } else {
                    ivClearName.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edtStatus = view.findViewById(R.id.edtStatus);
        edtStatus.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    ivClearStatus.setVisibility(View.VISIBLE);
                } else {
                    ivClearStatus.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        tvLanguage = view.findViewById(R.id.tvLanguage);

        // Profiles whose type2 is level two, three or four get the change-password and name rows
        // hidden.
        if (AppConfig.getCurrentProfile().user.type2 == UserProfile.LEVEL_FOUR || AppConfig.getCurrentProfile().user.type2 == UserProfile.LEVEL_TWO || AppConfig.getCurrentProfile().user.type2 == UserProfile.LEVEL_THREE){
            llChangePass.setVisibility(View.GONE);
            rlName.setVisibility(View.GONE);
        }
        tvBirthday = view.findViewById(R.id.tv_your_birth_day);
        tvBirthday.setOnClickListener(this);
        // With no key listener the field cannot be edited from the keyboard, so the birthday only
        // changes through the date picker that a tap opens.
        tvBirthday.setKeyListener(null);
        // Runs last because it writes into the views found above.
        bindAccountData();
    }

    String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * The outcome arrives in onRequestPermissionsResult under the given code.
     */
    private void requestCameraPermission(final int requestCode) {
        ActivityCompat.requestPermissions(getActivity(), cameraPermissions, requestCode);

    }

    private void bindAccountData() {
        tvTitle.setText(activity.getString(R.string.pf_edit_info));
        UserProfile user = AppConfig.getCurrentProfile().user;
        edtName.setText(user.username);
        edtStatus.setText(user.status);
        avatar.setMsAccount(user);
        avatar.loadAvatar();

        // Fallback if the work in the try block throws: the exception is swallowed and this asset
        // path is loaded instead.
        String path = "file:///android_asset/account_cover/me_background0.jpg";
        try {
            // A stored cover URL wins; otherwise AppConfig picks an asset cover from the user's
            // pendingCount and id.
            if (null != user.cover && user.cover.length() > 0) {
                path = user.cover;
            }
            else {
                path = "file:///android_asset/"+AppConfig.getCoverImagePath(user.pendingCount, (int)user.getId());
            }
        } catch (Exception e){

        }

        RequestOptions options = RequestOptions.centerCropTransform();
        // Keying the cache by coverVersion makes Glide fetch the image again when the version
        // changes, even when the path is the same; thumbnail(0.1f) shows a tenth-size preview
        // first.
        options = options.signature(new ObjectKey(String.valueOf(user.coverVersion)));
        Glide.with(BaseApplication.getInstance()).load(path).thumbnail(0.1f).apply(options).into(cover);
        // A ticked box means sharing, the inverse of locationOff; Done inverts it again to send
        // lockLocation.
        cbShareLocation.setChecked(!user.location.locationOff);
        // An empty stored birthday leaves whatever text the field already holds.
        if (!TextUtils.isEmpty(user.birthdayFull)){
            tvBirthday.setText(user.birthdayFull);
        }
    }

    private void showBirthdayPicker() {
        // These defaults open the picker at 1 January 1980, since Calendar months start at 0.
        int year = 1980;
        int month = 0;
        int day = 1;

        Calendar c = Calendar.getInstance();
        int maxDate = c.get(Calendar.YEAR);

        // Text already in the field, such as a date picked this session, takes priority over the
        // stored birthday. If parsing fails, the error is only logged and the defaults remain.
        if (!TextUtils.isEmpty(AppConfig.getCurrentProfile().user.birthdayFull) || !TextUtils.isEmpty(tvBirthday.getText().toString())) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = null;
            try {
                String sDate = AppConfig.getCurrentProfile().user.birthdayFull;
                if (!TextUtils.isEmpty(tvBirthday.getText().toString())) {
                    sDate = tvBirthday.getText().toString();
                }
                date = format.parse(sDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The callback writes into the shared birthday field and then has onBirthdayPicked
        // validate it, so even an invalid pick changes the field.
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker datePicker, int year, int month, int day) {
                birthday.set(Calendar.YEAR, year);
                birthday.set(Calendar.MONTH, month);
                birthday.set(Calendar.DATE, day);
                onBirthdayPicked();
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(activity, dateListener,
                year, month, day);
        dialog.show();
    }

    private void showImagePicker(int requestCode) {
        ViewHolder sheetHolder = new ViewHolder(R.layout.menu_take_photo_gift);
        // Cancelable is off, so closing is left to the three rows below, each of which dismisses
        // the sheet.
        final DialogPlus menu = DialogPlus.newDialog(activity).setContentHolder(sheetHolder).setGravity(Gravity.BOTTOM).setCancelable(false).setExpanded(true).create();
        menu.findViewById(R.id.lnFromCamera).setOnClickListener(new CameraClickListener(this, requestCode, menu));
        menu.findViewById(R.id.lnFromLib).setOnClickListener(new GalleryClickListener(this, requestCode, menu));
        menu.findViewById(R.id.lnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
            }
        });
        menu.show();
    }

    private void onBirthdayPicked() {


        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Only a date in isValidBirthday's range is shown and sets birthdaySet. After an invalid
        // pick the toast appears, the text keeps the last valid date and birthdaySet keeps its
        // earlier value, so a date picked earlier is still the one sent.
        if (isValidBirthday(birthday)) {
            birthdaySet = true;
            tvBirthday.setText(format.format(birthday.getTime()));
        } else {
            ToastHelper.showSuccessToast(requireActivity(), getString(R.string.birth_invalid));
        }


    }

    /**
     * The trimmed name must be 1 to 20 characters long, and no character of the untrimmed name may
     * have Character.getType 19 or 28; each failure shows a toast and returns false. Example: "
     * Ann  " trims to 3 characters and passes if none of its characters has those types.
     */
    private boolean validateName(String name) {
        if (name == null || name.trim().length() == 0) {
            ToastHelper.showSuccessToast(activity, activity.getString(R.string.enter_name_here));
            return false;
        } else {
            if (name.trim().length() > 20) {
                ToastHelper.showSuccessToast(activity, activity.getString(R.string.condition_user_name));
                return false;
            } else {
                if (name.trim().length() > 0) {
                    for (int i = 0; i < name.length(); i++) {
                        char c = name.charAt(i);
                        int iD = Character.getType(c);
                        if (iD == 19 || iD == 28) {
                            ToastHelper.showSuccessToast(activity, activity.getString(R.string.condition_user_name));
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public EditAccountFragment() {
        // Required empty public constructor
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for codes 1 and 2 is handled; a cancelled pick leaves the earlier path
        // and preview as they were.
        if (requestCode == requestAvatar && resultCode == Activity.RESULT_OK){
            ImagePickerActivity.PickerResult r = new ImagePickerActivity.PickerResult(data);
            avatarPath = r.getCroppedImagePath();

            // The path is held until Done. The preview load waits 100 ms on the main thread, then
            // draws a circle-cropped image into the avatar's inner view, with the theme avatar as
            // placeholder.
            final RequestOptions options = RequestOptions.circleCropTransform()
                    .placeholder(defaultAvatar);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Glide.with(BaseApplication.getInstance()).load(avatarPath).apply(options)
                            .into(avatar.getAvatarImageView());

                }
            }, 100);
        }
        if (requestCode == requestCover && resultCode == Activity.RESULT_OK){
            ImagePickerActivity.PickerResult r = new ImagePickerActivity.PickerResult(data);
            // Unlike the avatar, the cover preview is shown at once through ImageLoaderUtil.
            coverPath = r.getCroppedImagePath();
            ImageLoaderUtil.show(cover, activity, coverPath);
        }
    }

    public interface UpdateAccountListener {
        /**
         * Receives the new values on Done: an empty avatar or cover means none was picked, an
         * empty birthday means none was picked this session, and lockLocation is true when sharing
         * is unticked.
         */
        void updateAccount(String avatar, String username, String status, String cover, String birthday, boolean lockLocation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context is stored, but the switcher, pager adapter and listener are set only when
        // the host is MainActivity; back, Done and the sub-page rows rely on them.
        this.activity = (Activity) context;
        if (context instanceof MainActivity) {
            fragmentSwitcher = ((MainActivity)activity).getFragmentSwitcher();
            pagerAdapter = ((MainActivity)activity).getPagerAdapter();
            try {
                // A MainActivity that does not implement UpdateAccountListener fails attachment
                // with a message naming it.
                listener = (UpdateAccountListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement UpdateAccount");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_account, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgCleartext:
                edtName.setText("");
                break;
            case R.id.imgCleartext2:
                edtStatus.setText("");
                break;
            case R.id.imgBack:
                // Removes the current page, then moves to the last page when more than five remain
                // and to the adapter's first index otherwise. Example: seven pages before removal
                // leave six, so index 5 is shown.
                pagerAdapter.removeFragment(fragmentSwitcher.getCurrentItem());
                int index = (pagerAdapter.getCount()> 5) ? pagerAdapter.getCount() - 1 : pagerAdapter.getFirstIndex() ;

                fragmentSwitcher
                        .setCurrentItem(index);
                break;
            case R.id.choosePhoto:
                showFragment(new AvatarUploadFragment(), true);
                break;
            case R.id.chooseCover:
                // Without camera permission the request uses code 1004, which
                // onRequestPermissionsResult turns into this same cover picker once it is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    showImagePicker(requestCover);
                } else {
                    requestCameraPermission(1004);
                }
                break;
            case R.id.tvDone:
                // Name and status are sent trimmed; the birthday is sent only if it was picked and
                // validated this session.
                if (validateName(edtName.getText().toString())){
                    listener.updateAccount(avatarPath, edtName.getText().toString().trim(),
                            edtStatus.getText().toString().trim(), coverPath, birthdaySet ? tvBirthday.getText().toString() : "", !cbShareLocation.isChecked());
                }
                break;
            case R.id.rlChangePass:
                // New pages are appended, so count - 1 is the page just added.
                pagerAdapter.addFragment(new ChangePasswordFragment());
                fragmentSwitcher.setCurrentItem(pagerAdapter.getCount() - 1);
                break;
            case R.id.changeLanguage:
                pagerAdapter.addFragment(new LanguageFragment());
                fragmentSwitcher.setCurrentItem(pagerAdapter.getCount() - 1);
                break;

            case R.id.tv_your_birth_day:
                showBirthdayPicker();
                break;
        }
        // Runs after every click, including ids not listed above.
        KeyboardUtils.hideKeyboard(edtName);
    }

    @Override
    public void onDetach() {
        // Drops the reference to the host activity set in onAttach.
        listener = null;
        super.onDetach();
    }
    /**
     * Delivered on the main thread only while registered, between onResume and onPause; only
     * number 32 rebinds the views from the current profile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ValueHolder e) {
        // account data changed
        if (e.number == 32){
            bindAccountData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each code maps to one picker and needs exactly one granted result: 1003 opens the avatar
        // picker and 1004 the cover picker, while a denial does nothing.
        if (requestCode == 1003) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImagePicker(requestAvatar);
            }
        }
        if (requestCode == 1004) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImagePicker(requestCover);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty language code falls back to "en" before the lookup.
        tvLanguage.setText(findLanguageCode(TextUtils.isEmpty(AppConfig.getCurrentProfile().user.languageCode)
                ? "en" : AppConfig.getCurrentProfile().user.languageCode));
        // Name and status are reloaded from the profile on every resume, which replaces text typed
        // but not yet sent.
        edtName.setText(AppConfig.getCurrentProfile().user.username);
        edtStatus.setText(AppConfig.getCurrentProfile().user.status);
        try {
            // Registration errors, such as registering a subscriber that is already registered,
            // are swallowed.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {

        }
    }

    @Override
    public void onPause() {
        try {
            // Unregistering here pairs with the registration in onResume, so events are handled
            // only while resumed; errors are ignored.
            EventBus.getDefault().unregister(this);
        } catch (Throwable t) {

        }
        super.onPause();
    }
}
