/*
 * Edits one recording's name, caption, visibility and cover image, and lets the user delete it or
 * reopen it in the player for re-editing. newInstance stores the record in a static field that
 * setupViews, bindRecord, the click handlers and the save path all read, so it must be called
 * before the view is built. Tapping Done runs saveRecord, which sends the new fields through
 * ServerApi2.updateRecord. When a cropped image was picked, saveRecord also uploads it through
 * uploadRecord and updateThumbnail before the activity is finished. Image picking runs camera
 * permission (code 3003), then the source menu, then ImagePickerActivity (code 1), then
 * onActivityResult.
 */
package app.avatar2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

import app.duet.DuetInfo;
import app.event.ValueHolder;
import app.model2.Record;
import app.model2.ServerApi2;
import app.net.UploadHelper;
import app.net.UploadListener;
import v9.AppConfig;
import app.ui.common.UrlImageLoader;
import app.util.KeyboardUtils;
import app.util.LoadingDialog;
import app.util.ToastHelper;
import app.util2.AppHelper;
import app.util2.FileUtils;

import java.io.File;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

/**
 * The host activity is held in two fields: activity is set in onAttach and drives dialogs, loading
 * and finish, while hostActivity is set only by newInstance and is used only for the delete
 * success toast.
 */
public class EditRecordFragment extends BaseFragment implements View.OnClickListener {
	private EditText captionEdit, nameEdit;
	private RelativeLayout controlLayout, privateLayout, publicLayout;
	private TextView deleteText;
	private ImageView privateIcon, publicIcon;
	Activity activity;
	public Activity hostActivity;
	/**
	 * Set when the player edit is launched; the next saveRecord copies the record's editEffect
	 * into the update and clears the flag.
	 */
	boolean reuseOriginalFile;
	boolean isPublic = false;
	/**
	 * Once set it is never cleared here, so after the player has been opened onResume stops
	 * rebinding the fields from record.
	 */
	boolean returnedFromPlayer = false;

	/**
	 * Snapshot of record.selfieStart taken in setupViews; saveRecord re-uploads the selfie only
	 * when the live value differs from it.
	 */
	float savedPitch;
	private View rootView = null;

	/**
	 * Path of the cropped image set in onActivityResult; while it is set and the file exists,
	 * saveRecord also uploads a new thumbnail.
	 */
	String pickedImagePath;
	private static Record record;

	/**
	 * The record goes into a static field, so the most recent call decides which record every
	 * instance edits.
	 */
	public static EditRecordFragment newInstance(Record record, Activity hostActivity) {
		EditRecordFragment.record = record;
		EditRecordFragment fragment = new EditRecordFragment();
		fragment.hostActivity = hostActivity;
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (Activity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is cached, so when the fragment's view is recreated the same view is
		// returned and setupViews runs only once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_edit_record, null);
			setupViews(rootView);
		}
		return rootView;
	}

	private void setupViews(View v) {
		savedPitch = record.selfieStart;

		captionEdit = v.findViewById(R.id.edtCaption);
		nameEdit = v.findViewById(R.id.edtNameRecord);

		captionEdit.clearFocus();
		nameEdit.clearFocus();

		controlLayout = v.findViewById(R.id.rlControl);
		controlLayout.setOnClickListener(this);
		privateLayout = v.findViewById(R.id.rlPrivate);
		privateLayout.setOnClickListener(this);
		publicLayout = v.findViewById(R.id.rlPublic);
		publicLayout.setOnClickListener(this);
		privateIcon = v.findViewById(R.id.imgPrivate);
		publicIcon = v.findViewById(R.id.imgPublic);
		deleteText = v.findViewById(R.id.tvDeleteRecord);
		deleteText.setOnClickListener(this);

		privateIcon.setVisibility(View.GONE);
		publicIcon.setVisibility(View.GONE);

		// Song type 2, type-one and master records lose the thumbnail section, and type-one and
		// master records also lose the caption section; all other records show both.
		if (record.song.type == 2 || record.isTypeOne() || record.isMaster) {
			if (record.isMaster || record.isTypeOne()) {
				v.findViewById(R.id.section_caption).setVisibility(View.GONE);
			}
			v.findViewById(R.id.recordThumbSection).setVisibility(View.GONE);
		}else{
			v.findViewById(R.id.section_caption).setVisibility(View.VISIBLE);
			v.findViewById(R.id.recordThumbSection).setVisibility(View.VISIBLE);
		}

		// The cover is shown and made tappable only when collectImageUrls returns a first URL that
		// is not null; the sanitized URL is passed to the loader as its local path.
		Vector<String> urls = record.collectImageUrls();
		if(urls.size()>0){
			String url = urls.firstElement();
			if (url != null) {
				String loadPath = AppHelper.sanitizeFileName(url);
				ImageView thumbImage = v.findViewById(R.id.recordThumbImage);
				if(thumbImage!=null) {
					thumbImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Without camera permission the request uses code 3003, which
							// onRequestPermissionsResult matches to open the menu once it is
							// granted.
							if (ContextCompat.checkSelfPermission(getActivity(),
									Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
								showImageSourceMenu();
							}else{
								requestCameraPermission(3003);
							}
						}
					});
				}
				UrlImageLoader.load(activity, url, thumbImage, loadPath, 0);
			}
		}
		// If a caller set pendingReload before the view existed, the first setup binds the fields
		// and then acts as if rlControl was tapped, which opens the player edit.
		if (pendingReload) {
			bindRecord();
			pendingReload = false;
			onClick(v.findViewById(R.id.rlControl));
		}
	}

	String [] cameraPermissions = new String[]{Manifest.permission.CAMERA};
	private void requestCameraPermission(int requestCode) {
		ActivityCompat.requestPermissions(getActivity(), cameraPermissions, requestCode);
	}

	/**
	 * Mirrors saveRecord: a record at publicSecurityLevel binds isPublic false, and isPublic false
	 * saves publicSecurityLevel, so saving without touching the switch keeps the level.
	 */
	private void bindRecord() {
		nameEdit.setText(record.name);
		captionEdit.setText(record.caption);

		if (record.security == Record.publicSecurityLevel) {
			privateIcon.setVisibility(View.VISIBLE);
			publicIcon.setVisibility(View.GONE);
			isPublic = false;
		} else {
			privateIcon.setVisibility(View.GONE);
			publicIcon.setVisibility(View.VISIBLE);
			isPublic = true;
		}
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.profile_delete_title));
		String msg = activity.getResources().getString(R.string.profile_delete_msg);
		// When the profile has an active entry for this record, the dialog shows the
		// registered-event message, and a successful delete also resets the profile mode through
		// setModeFromRegistry.
		boolean registered = AppConfig.getCurrentProfile().hasActiveEntry(record);
		if(registered){
			msg = activity.getResources().getString(R.string.profile_delete_msg_registered_event);
		}
		builder.setMessage(msg);

		builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(activity.getString(R.string.pf_delete_record), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showLoading();
				// On success the activity finishes and a ValueHolder with code 1 carries the
				// deleted item to EventBus subscribers; on error the server message is toasted and
				// the screen stays open.
				ServerApi2.deleteRecord(requireActivity(), record, new ServerApi2.RecordCallback() {
					@Override
					public void onRecord(Record item, String error) {
						hideLoading();
						if (error==null) {
							activity.finish();
							EventBus.getDefault().post(new ValueHolder(1, item));
							ToastHelper.showErrorToast(hostActivity, getResources().getString(R.string.delete_record_success));
							if(registered){
								AppConfig.getCurrentProfile().setModeFromRegistry(requireActivity(), null);
							}
						} else {
							ToastHelper.showSuccessToast(getActivity(), error);
						}
					}
				});
			}
		});
		Dialog dialog = builder.create();
		// Not cancelable, so only the two buttons close the dialog.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Returns false without a dialog when the record has no active entry, which tells the caller
	 * to switch at once; otherwise it shows a dialog that runs confirmListener only on Continue
	 * and returns true.
	 */
	private boolean confirmPrivateSwitch(final Runnable confirmListener) {
		boolean registered = AppConfig.getCurrentProfile().hasActiveEntry(record);
		if(!registered){
			return false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.profile_private_title));
		String msg = activity.getResources().getString(R.string.profile_private_msg_registered_event);
		builder.setMessage(msg);
		builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(activity.getString(R.string.action_continue), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmListener.run();
			}
		});
		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds on every resume until the player has been opened, so text typed but not saved is
		// replaced by the record's stored values when returning from another screen.
		if (!returnedFromPlayer) bindRecord();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showImageSourceMenu() {
		ViewHolder builder = new ViewHolder(R.layout.menu_take_photo_gift);
		// Bottom sheet with camera, library and cancel rows; the two source rows launch the same
		// cropping picker and differ only in EXTRA_TYPE_PICKER.
		final DialogPlus menu = DialogPlus.newDialog(activity).setContentHolder(builder).setGravity(Gravity.BOTTOM).setExpanded(false).setCancelable(true).create();
		View lnFromCamera = menu.findViewById(R.id.lnFromCamera);
		lnFromCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker starts 100 ms later, after menu.dismiss() below has already run.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(activity, ImagePickerActivity.class);
						intent.putExtra("EXTRA_TYPE_PICKER", 2);
						// The crop is fixed at 4:3 with a 750 by 562 output, where 562 is 750 * 3
						// / 4 = 562.5 rounded down; request code 1 is what onActivityResult
						// checks.
						intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
						intent.putExtra("aspectX", 4);
						intent.putExtra("aspectY", 3);
						intent.putExtra("outputX", 750);
						intent.putExtra("outputY", 562);
						activity.startActivityForResult(intent, 1);
					}
				}, 100);
				menu.dismiss();
			}

		});
		View lnFromLib = menu.findViewById(R.id.lnFromLib);
		lnFromLib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(activity, ImagePickerActivity.class);
						intent.putExtra("EXTRA_TYPE_PICKER", 1);
						intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
						intent.putExtra("aspectX", 4);
						intent.putExtra("aspectY", 3);
						intent.putExtra("outputX", 750);
						intent.putExtra("outputY", 562);
						activity.startActivityForResult(intent, 1);
					}
				}, 100);
				menu.dismiss();
			}
		});
		View lnCancel = menu.findViewById(R.id.lnCancel);
		lnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.dismiss();
			}
		});

		menu.show();
	}

	private void saveRecord() {
		Record newInfo = new Record();

		String caption = captionEdit.getText().toString();
		// Only the name is trimmed, so a name made only of spaces fails validation, while the
		// caption is sent as typed.
		String name = nameEdit.getText().toString().trim();
		if (!validateNotEmpty(name, activity.getString(R.string.enter_record_name_here))) {
			return;
		}
		newInfo.caption = caption;
		newInfo.name = name;
		if(reuseOriginalFile) {
			reuseOriginalFile = false;
			newInfo.editEffect = record.editEffect; //reuse original file
		}
		// isPublic true maps to defaultSecurityLevel and false maps to publicSecurityLevel, the
		// reverse of the mapping in bindRecord.
		if (isPublic)
			newInfo.security = Record.defaultSecurityLevel;
		else
			newInfo.security = Record.publicSecurityLevel;

		showLoading();
		// With a picked image, the thumbnail upload and the field update run side by side. If the
		// update succeeds, loading stays up and updateThumbnail finishes the activity; if the
		// update fails, loading is hidden and the screen stays open.
		if (pickedImagePath !=  null && FileUtils.exists(pickedImagePath)){
			uploadRecord();//update record and thumb
			ServerApi2.updateRecord(activity, record, newInfo, new ServerApi2.ItemCallback() {
				@Override
				public void onItem(Record item, String error) {
					if (error == null) {
						// After a successful update that leaves the record at publicSecurityLevel
						// while the profile has an active entry for it, the profile mode is reset.
						if(AppConfig.getCurrentProfile().hasActiveEntry(item) && item.security == Record.publicSecurityLevel){
							AppConfig.getCurrentProfile().setModeFromRegistry(requireActivity(), null);
						}
						ToastHelper.showErrorToast(activity, activity.getResources().getString(R.string.message_succeed));
					} else {
						hideLoading();
						ToastHelper.showSuccessToast(activity, error);
					}
				}
			});
		}else{
			// Without an image the update alone ends the screen, posting ValueHolder code 23 with
			// the updated item before finishing.
			ServerApi2.updateRecord(activity, record, newInfo, new ServerApi2.ItemCallback() {
				@Override
				public void onItem(Record item, String error) {
					hideLoading();
					if (error == null) {
						if(AppConfig.getCurrentProfile().hasActiveEntry(item) && item.security == Record.publicSecurityLevel){
							AppConfig.getCurrentProfile().setModeFromRegistry(requireActivity(), null);
						}
						EventBus.getDefault().post(new ValueHolder(23, item));
						ToastHelper.showErrorToast(MainActivity.getInstance(), activity.getResources().getString(R.string.message_succeed));
						activity.finish();
					} else {
						ToastHelper.showSuccessToast(activity, error);
					}
				}
			});
		}

		// Runs independently of the update above and ignores its result; media type 1 is sent with
		// the current selfieStart.
		if (record.hasSelfie() && record.selfieStart != savedPitch)
			ServerApi2.uploadRecordMedia(activity, record, record.selfieUrl, 1, record.selfieStart, new ServerApi2.ItemCallback() {
				@Override
				public void onItem(Record item, String error) {

				}
			});
	}


	/**
	 * Empty means length zero; the message is shown as a toast and the false result stops the
	 * save.
	 */
	private boolean validateNotEmpty(String value, String message) {
		if (value.length() == 0) {
			ToastHelper.showSuccessToast(activity, message);
			return false;
		}
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// imgBack and tvDone come from BaseFragment's toolbar, and both are routed into onClick
		// below.
		imgBack.setOnClickListener(this);
		setTitle(activity.getString(R.string.pf_edit_info));
		tvDone.setVisibility(View.VISIBLE);
		tvDone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Back finishes the activity without saving.
			case R.id.imgBack:
				activity.finish();
				KeyboardUtils.hideKeyboard(captionEdit);
				break;
			case R.id.tvDone:
				saveRecord();
				break;
			case R.id.rlControl:
				// Singer records, and records whose editEffect parses as a singer duet, cannot be
				// re-edited; if the parse throws, the record is treated as editable.
				if(record.isSinger()){
					String msg = activity.getString(R.string.err_edit_singer_record);
					ToastHelper.showSuccessToast(activity, msg);
					return;
				}
				String editEffect = record.editEffect;
				try {
					if(editEffect!=null && new DuetInfo(editEffect).singerDuet){
						String msg = activity.getString(R.string.cannot_edit_singer_duet);
						ToastHelper.showSuccessToast(activity, msg);
						return;
					}
				}catch (Throwable t){
					// unreadable effect info is ignored
				}
				// Both flags are set before launch: returnedFromPlayer stops onResume from
				// rebinding, and reuseOriginalFile makes the next save carry the original
				// editEffect.
				returnedFromPlayer = true;
				reuseOriginalFile = true;
				PlayerActivity.startEdit(activity, record);
				break;
			case R.id.rlPrivate:
				// Switching to private applies at once, or waits for the confirmation dialog when
				// the record has an active entry; switching to public never asks.
				boolean switched = confirmPrivateSwitch(new Runnable() {
					@Override
					public void run() {
						//continue switching
						publicIcon.setVisibility(View.GONE);
						privateIcon.setVisibility(View.VISIBLE);
						isPublic = false;
					}
				});
				if(!switched) {
					publicIcon.setVisibility(View.GONE);
					privateIcon.setVisibility(View.VISIBLE);
					isPublic = false;
				}
				break;
			case R.id.rlPublic:
				publicIcon.setVisibility(View.VISIBLE);
				privateIcon.setVisibility(View.GONE);
				isPublic = true;
				break;
			case R.id.tvDeleteRecord:
				showDeleteDialog();
				break;
		}
	}

	/**
	 * Read only in setupViews, so it has an effect only when set before the view is first created.
	 */
	public boolean pendingReload = false;
	@Override
	public void showLoading(){
		// Creates the dialog on this fragment's activity the first time, before BaseFragment shows
		// it.
		if (loadingDialog == null) loadingDialog = new LoadingDialog(activity);
		super.showLoading();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request 1 is handled; the preview shows the cropped local
		// file before any upload.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			ImagePickerActivity.PickerResult result = new ImagePickerActivity.PickerResult(data);
			pickedImagePath = result.getCroppedImagePath();
			ImageView recordThumbImage = rootView.findViewById(R.id.recordThumbImage);
			recordThumbImage.setImageURI(Uri.fromFile(new File(pickedImagePath)));
		}
	}

	/**
	 * Counts failed thumbnail uploads across calls. Starting from 0, errors retry at counts 0, 1
	 * and 2, so the fourth failure hides loading and shows the offline toast.
	 */
	int retryCount = 0;

	void uploadRecord() {
		try {
			// Local copy of the static record for the anonymous listener to use.
			Record record = this.record;
			UploadHelper.uploadRecordThumbnail(record, pickedImagePath, new UploadListener() {
				@Override
				public void onError(int code, String error) {
					//keep retry
					if(retryCount < 3){
						retryCount++;
						uploadRecord();
					}else {
						hideLoading();
						ToastHelper.showSuccessToast(activity, activity.getString(R.string.internet_offline));
					}
				}

				@Override
				public void onSuccess(int code, String url) {
					// The new URL is written into both image fields of the shared record before
					// the server is told about it.
					record.thumbnail = url;
					record.cachedImageUrl = url;
					updateThumbnail(record, url);
				}

				@Override
				public void onProgress(int state, long written, long total) {

				}
			});
		} catch (Throwable e) {
			// If the upload call itself throws, loading is hidden and the screen ends.
			e.printStackTrace();
			hideLoading();
			activity.finish();
		}
	}

	void updateThumbnail(final Record record, final String imageUrl) {
		// Media type 2 with a zero start sends the thumbnail; the callback does not check error
		// and always posts ValueHolder code 23 with the record, hides loading and finishes.
		ServerApi2.uploadRecordMedia(activity, record, imageUrl, 2, 0f, new ServerApi2.ItemCallback() {
			@Override
			public void onItem(Record item, String error) {
				AppHelper.logError("update record thumb OK");
				EventBus.getDefault().post(new ValueHolder(23, EditRecordFragment.record));
				hideLoading();
				activity.finish();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Opens the source menu only when the single camera permission asked for under request
		// 3003 was granted.
		if (requestCode == 3003 && grantResults.length == 1
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			showImageSourceMenu();
		}
	}
}
