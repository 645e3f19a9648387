/*
 * Runs a room's comment board: the comment list, an input field and a send button. newInstance
 * refuses to build the fragment when chat is not signed in or the network is down. onViewCreated
 * registers a back handler and an EventBus subscriber, loads messages, and creates the adapter
 * only once loadInfo calls back. After that, events 111, 112 and 113 reload the list from the
 * controller. The more sheet offers edit, copy and delete for a comment. The host's camera button
 * leads through a permission check and an image picker (request 4053) to a cover upload whose URL
 * is stored in the room info. closeChat undoes the registrations and saves read state.
 */
package app.melmevan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.utils.KTBEditTextWithListener;
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;

import app.chat.FirebaseChatService;

import app.event.ValueHolder;

import app.net.UploadHelper;
import app.net.UploadListener;

import app.roomlist.NewsActionSheet;

import v9.AppConfig;

import app.system.AppUtils;

import app.util.NetworkUtils;
import app.util.ToastHelper;

import app.util2.FileUtils;

import app.model2.Room;

import java.util.ArrayList;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Works either on a MelmeVan handed in or on one it creates itself. Only a self-created board is
 * stopped on close.
 */
public class MelmeVanFragment extends BaseFragment {
	MelmeVan chatController;
	Room room;
	BottomSheetDialog photoSheet;
	View sendButton;
	/**
	 * Set only in onViewCreated, when no controller was handed in and this fragment created one.
	 */
	boolean ownsController;

	/**
	 * Returns null, after a toast, when chat is not signed in or no network is available, so
	 * callers must check the result.
	 */
	public static MelmeVanFragment newInstance(Room room, MelmeVan chatController, Activity activity) {
		if (!FirebaseChatService.isSignedIn()) {
			ToastHelper.showSuccessToast(activity, activity.getString(R.string.chat_not_init));
			return null;
		}
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			ToastHelper.showSuccessToast(activity, activity.getString(R.string.message_network_error));
			return null;
		}
		MelmeVanFragment fragment = new MelmeVanFragment();
		fragment.room = room;
		fragment.chatController = chatController;
		return fragment;
	}

	/**
	 * While registered, every back press is consumed and closes the board.
	 */
	BaseActivity.BackPressHandler menuCallback = new BaseActivity.BackPressHandler() {

		@Override
		public boolean consumeBack() {
			closeChat();
			return true;
		}
	};

	/**
	 * Undoes what onCreateView and onViewCreated set up. Event 112 is posted before the controller
	 * is stopped or cleared. A default EventBus subscriber runs on the posting thread, so this
	 * fragment's own onEvent still sees a non-null chatController at that moment.
	 */
	void closeChat() {
		((BaseActivity) activity).removeBackPressHandler(menuCallback);
		if (activity instanceof MainActivity) {
			((MainActivity) activity).setAdjustResize(false);
		}
		if (chatController != null) {
			chatController.cache.markRead();
			chatController.cache.save();
			EventBus.getDefault().post(new ValueHolder(112, null));	//	Refresh
			if (ownsController) {
				chatController.stopListening();
				chatController = null;
			}
		}
		setChatVisible(false);
		// After this, onDestroyView finds the fragment unregistered and skips its own cleanup.
		EventBus.getDefault().unregister(this);
	}

	void sendMessage() {
		// Users at experience level 1 or below only get a warning dialog, and their typed text is
		// kept.
		if (AppConfig.getCurrentProfile().user.getExpLevel() <= 1){
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.level_too_low_for_commenting);
			builder.setNegativeButton(R.string.close, null);
			builder.show();
			return;
		}
		KTBEditTextWithListener startTextView = rootView.findViewById(R.id.tvChatEdit);
		String text = startTextView.getText().toString().trim();
		// Blank input is not sent, but the field is still cleared and the keyboard hidden.
		if (text.length() > 0) {
			ResultCallback cb = new ResultCallback() {

				@Override
				public void onResult(Object result, int status, Object userInfo) {
					// Status 0 counts as success; any other value shows the send-error toast.
					if (status != 0) {
						//	Thong bao loi
						ToastHelper.showSuccessToast(activity, activity.getString(R.string.nb_send_msg_error));
					}
				}
			};
			chatController.sendMessage(text, 0, cb);
		}
		startTextView.setText("");
		AppUtils.hideKeyboard(activity, startTextView);
	}

	/**
	 * Reuses the comment dialog layout pre-filled with the current text, with the public/private
	 * checkbox hidden.
	 */
	void showEditDialog(final NewsMessage message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(activity.getResources().getString(R.string.nb_edit_comment));
		View postFview = LayoutInflater.from(activity).inflate(R.layout.dialog_comment, null);
		final EditText editComment = postFview.findViewById(R.id.edt_comment);
		editComment.setText(message.getMessageText());
		CheckBox cb_isPublic = postFview.findViewById(R.id.cb_global_private_comment);
		cb_isPublic.setVisibility(View.GONE);
		alertDialogBuilder.setView(postFview);
		alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.post_comment), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String text = editComment.getText().toString().trim();
				// Empty trimmed text and offline state each show a toast instead of calling
				// editMessage.
				if (text.length() > 0) {
					if (NetworkUtils.isNetworkAvailable(activity)) {
						chatController.editMessage(message, text);
						dialog.dismiss();
					} else {
						ToastHelper.showSuccessToast(activity, activity.getString(R.string.internet_offline));
					}
				} else {
					ToastHelper.showSuccessToast(activity, activity.getString(R.string.nb_comment_empty));
				}
			}
		});
		alertDialogBuilder.setNegativeButton(activity
						.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		Dialog dialog = alertDialogBuilder.create();
		// Asks for the soft keyboard to appear with the dialog so the text can be edited at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * The sheet is kept in a field so the click handlers can dismiss it. The camera row is hidden
	 * when the device reports no camera. Both pick options open the cropper at 18:9 with 1024x512
	 * output (the same 2:1 ratio) and differ only in picker type: 2 for camera, 1 for library. The
	 * result comes back to onActivityResult under RequestCode.
	 */
	void showPhotoPicker(final int RequestCode) {
		photoSheet = new BottomSheetDialog(requireContext(), R.style.SheetDialog);
		View view = LayoutInflater.from(requireContext()).inflate(R.layout.menu_take_photo_gift, null);
		boolean isSupportCam = requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		if (!isSupportCam) {
			view.findViewById(R.id.lnFromCamera).setVisibility(View.GONE);
		}
		view.findViewById(R.id.lnFromCamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ImagePickerActivity.class);
				intent.putExtra("EXTRA_TYPE_PICKER", 2);
				intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
				intent.putExtra("aspectX", 18);
				intent.putExtra("aspectY", 9);
				intent.putExtra("outputX", 1024);
				intent.putExtra("outputY", 512);
				startActivityForResult(intent, RequestCode);
				photoSheet.dismiss();
			}
		});
		view.findViewById(R.id.lnFromLib).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(activity, ImagePickerActivity.class);
				intent.putExtra("EXTRA_TYPE_PICKER", 1);
				intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
				intent.putExtra("aspectX", 18);
				intent.putExtra("aspectY", 9);
				intent.putExtra("outputX", 1024);
				intent.putExtra("outputY", 512);
				startActivityForResult(intent, RequestCode);

				photoSheet.dismiss();

			}
		});
		view.findViewById(R.id.lnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				photoSheet.dismiss();
			}
		});
		photoSheet.setContentView(view);
		photoSheet.show();

	}

	/**
	 * Shows loading, then starts the upload. If uploadLiveRoomNews returns false, loading is
	 * dismissed and an error toast shown at once. The listener callbacks switch to the UI thread
	 * before touching views.
	 */
	void uploadCover(String localPath) {
		showLoading();
		if (!UploadHelper.uploadLiveRoomNews(AppConfig.getCurrentProfile(), room.getId(), localPath, new UploadListener() {
			@Override
			public void onError(int sessionId, String error) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						ToastHelper.showSuccessToast(activity, activity.getString(R.string.err_cannot_connect_server));
					}
				});
			}

			@Override
			public void onProgress(int sessionId, long loaded, long total) {

			}

			@Override
			public void onSuccess(int sessionId, final String url) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							dismissLoading();
							// Stores the URL under the key the adapter's header reads, saves the
							// room info, and refreshes the list so the header loads the new cover.
							// Any failure here is swallowed.
							chatController.getRoomInfo().putSafe(url, "MelmeVanInformationCover");
							chatController.updateInfo(chatController.getRoomInfo());
							adapter.notifyDataSetChanged();
						} catch (Throwable ex) {

						}
					}
				});
			}
		})) {
			dismissLoading();
			ToastHelper.showSuccessToast(activity, getString(R.string.err_cannot_connect_server));
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Handles only the cover picker's code, 4053, with RESULT_OK. The path comes from the
		// cropped image, else from the intent's data URI, else from the action string parsed as a
		// URI.
		if (requestCode == 4053 && resultCode == Activity.RESULT_OK) {
			ImagePickerActivity.PickerResult result = new ImagePickerActivity.PickerResult(intent);
			String path = result.getCroppedImagePath();
			if (path == null) {
				Uri selectedImageUri = intent.getData();
				if (selectedImageUri != null) {
					path = selectedImageUri.getPath();
				} else {
					selectedImageUri = Uri.parse(intent.getAction());
					path = selectedImageUri.getPath();
				}
			}
			// Only a path that FileUtils accepts is uploaded; otherwise the result is ignored.
			if (FileUtils.isValidFile(path)) {
				uploadCover(path);
			}
		}
	}

	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Resize mode is turned on so the keyboard resizes the layout; closeChat turns it off
		// again.
		if (activity instanceof MainActivity) {
			((MainActivity) activity).setAdjustResize(true);
		}
		rootView = inflater.inflate(R.layout.fragment_melmevan, null);
		// A tap on the root view closes the board just like a back press.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuCallback.consumeBack();
			}

		});
		return rootView;
	}

	/**
	 * Events 111, 112 and 113 all reload the list from the controller; any other number is
	 * ignored. Events that arrive before loadInfo has created the adapter are ignored too.
	 */
	@Subscribe
	public void onEvent(ValueHolder data) {    //  data là mã action
		switch (data.number) {
			case 112:
			case 111:
			case 113: {
				if (adapter == null) {
					break;
				}
				ArrayList<NewsMessage> messages = chatController.getMessages();
				adapter.setComments(messages);
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 1007 is the code requestCameraPermission uses. The picker opens only when exactly one
		// result comes back as granted.
		if (requestCode == 1007) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showPhotoPicker(4053);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// The registration check skips this block when closeChat already unregistered, so cleanup
		// is not repeated.
		if (EventBus.getDefault().isRegistered(this)) {
			((BaseActivity) activity).removeBackPressHandler(menuCallback);
			EventBus.getDefault().unregister(this);
		}
		super.onDestroyView();
	}

	/**
	 * Order matters here: the back handler and EventBus are registered first, then the controller
	 * is created if needed and loaded. The adapter is built only inside the loadInfo callback, and
	 * any exception there is swallowed.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((BaseActivity) activity).addBackPressHandler(menuCallback);
		EventBus.getDefault().register(this);
		if (chatController == null) {
			ownsController = true;
			chatController = new MelmeVan(room);
		}
		chatController.loadMessages();
		showLoading();
		chatController.loadInfo(new StatusCallback() {
			@Override
			public void onStatus(int response, String info) {
				try {
					dismissLoading();
					ListView listView = rootView.findViewById(R.id.listview);
					adapter = new CommentAdapter();
					adapter.init(room, chatController, activity);
					adapter.setComments(chatController.getMessages());
					adapter.setListener(new CommentAdapter.Listener() {
						@Override
						public void onCameraClick() {
							requestCameraPermission();
						}

						@Override
						public void onMoreClick(NewsMessage msg) {
							showMoreOptions(msg);
						}
					});
					listView.setAdapter(adapter);
				} catch (Throwable ex) {

				}
			}
		});
		sendButton = rootView.findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendMessage();
			}
		});
		final KTBEditTextWithListener startTextView = rootView.findViewById(R.id.tvChatEdit);
		startTextView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Caps the input at the chat service's maximum character count.
		int maxCharacter = FirebaseChatService.getInstance().getMaxCharacter();
		startTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCharacter)});
	}

	/**
	 * With CAMERA permission already granted the picker opens at once. Otherwise permission is
	 * requested with code 1007 and the flow continues in onRequestPermissionsResult. This check
	 * also applies before picking from the library.
	 */
	void requestCameraPermission(){
		if(ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) {
			showPhotoPicker(4053);
		} else {
			String [] permissions = new String[]{Manifest.permission.CAMERA};
			requestPermissions(permissions, 1007);
		}
	}

	CommentAdapter adapter;

	/**
	 * Sheet action 1 edits, 2 copies the text to the clipboard with the label "message", and 3
	 * deletes; any other value does nothing.
	 */
	void showMoreOptions(NewsMessage message) {		//	Trong msg có thông tin về sender
		NewsActionSheet.Factory.create(message, room, new Function2<Integer, NewsMessage, Unit>() {
			@Override
			public Unit invoke(Integer action, NewsMessage message) {
				if (action == 1) {
					showEditDialog(message);
				} else if (action == 2) {
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("message", message.getMessageText());
					clipboard.setPrimaryClip(clip);
				} else if (action == 3) {
					showLoading();
					chatController.deleteMessage(message, new StatusCallback() {
						@Override
						public void onStatus(int response, String info) {
							// For a delete, loading is dismissed 300 ms after the callback. A
							// response of 1 refreshes the list; any other value shows the
							// delete-error toast.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									dismissLoading();
								}
							}, 300);
							if (response == 1) {
								adapter.notifyDataSetChanged();
							} else {
								ToastHelper.showSuccessToast(activity, activity.getString(R.string.nb_delete_msg_error));
							}
						}
					});
				}
				return null;
			}
		}).show(getFragmentManager(), "more");
	}

	/**
	 * Shows or hides this board's view; closeChat hides it.
	 */
	void setChatVisible(boolean visible) {
		if (rootView != null) {
			rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
