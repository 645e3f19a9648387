/*
 * Shows an event's web page in a WebView and turns the page's numbered commands into native
 * screens or server calls: event registration, changing the song, voting and sending a gift. The
 * Event is stored as text in the arguments by newInstance and parsed back into song by initViews,
 * which commands 20 to 22 and tryVote then read. When the page asks for a file, onShowFileChooser
 * keeps the WebView callback in filePathCallback, checks camera permission and opens a camera or
 * gallery dialog. The picker's result comes back through onActivityResult, where the chosen
 * image's file URI is handed to that callback. A vote that reaches the player sets pendingRefresh,
 * and onResume uses it to reload the page once.
 */
package app.gift;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.orhanobut.dialogplus.OnDismissListener;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.fragment.WebViewFragment;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

import app.event.ValueHolder;
import app.event3.EventRegisterFragment;
import app.event3.RegisterEventsFragment;
import app.event3.SuccessCallback;
import app.json.SafeJsonObject;
import app.model2.BaseModel;
import app.model2.Event;
import app.model2.FeedCache;
import app.model2.Record;
import app.model2.Room;
import app.model2.ServerApi2;
import app.model2.ShopItem2;
import app.model2.UserProfile;
import app.util.ToastHelper;
import app.util2.AppHelper;
import app.util2.FileUtils;
import v9.AppConfig;

import app.logging.Logger2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

public class GiftWebFragment extends WebViewFragment {
	/**
	 * The event this page is about, parsed from the "e" argument in initViews, so it stays null
	 * until initViews has run.
	 */
	Event song;
	/**
	 * Set by the player's success callback in tryVote and cleared in onResume, so one successful
	 * vote causes exactly one reload.
	 */
	boolean pendingRefresh = false;


	/**
	 * Builds the fragment's arguments: the event's share URL, a title, and the event's toString()
	 * text, which initViews reads back as JSON.
	 */
	public static GiftWebFragment newInstance(String song_title, int selected_index, Event card) {
		GiftWebFragment ret = new GiftWebFragment();
		Bundle data = new Bundle();

		String url = card.getFormattedShareUrl();
		// The active index is appended only when it is positive, e.g. 3 adds "&active=3" while 0
		// leaves the URL unchanged.
		if (selected_index > 0) {
			url = String.format("%s&active=%d", url, selected_index);
		}

		// The title falls back from the song title to the event name, and then to the string
		// resource R.string.event if both are null or empty.
		String title = song_title;
		if (AppHelper.isEmptyOrNull(title)) {
			title  = card.name;
			if (AppHelper.isEmptyOrNull(title)) {
				title = BaseApplication.getInstance().getString(R.string.event);
			}
		}

		data.putString("url", url);
		data.putString("title", title);
		data.putString("e", card.toString());
		ret.setArguments(data);
		return ret;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picker results are handled here only while a WebView upload is waiting. This branch
		// returns without calling super, and on cancel it answers null so the page's file input is
		// released.
		if (requestCode == CROP_REQUEST_CODE && filePathCallback != null) {
			try {
				if (resultCode == Activity.RESULT_OK) {
					// 1. Lấy đường dẫn ảnh từ kết quả trả về
					ImagePickerActivity.PickerResult chooser = new ImagePickerActivity.PickerResult(data);
					String chosenImagePath = chooser.getCroppedImagePath();
					// 2. Truyền URI (cấu trúc file://...)
					Uri[] uris = new Uri[1];
					Uri chosen = Uri.fromFile(new File(chosenImagePath));
					uris[0] =chosen;
					filePathCallback.onReceiveValue(uris);
					filePathCallback = null;
				} else {
					// Trường hợp người dùng nhấn Back/Cancel
					filePathCallback.onReceiveValue(null);
					filePathCallback = null;
				}
			} catch (Throwable t) {
				// Errors are printed, not rethrown, so the result is still treated as handled.
				t.printStackTrace();
			}
			return;
		}
		// A camera result takes its image from the Intent's data string. When there is no Intent,
		// it uses the stored cameraImagePath instead, and with neither there is nothing to crop.
		Uri imageUri = null;
		if (requestCode == CAMERA_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					// Trường hợp 1: Data trả về null
					if (cameraImagePath != null) {
						imageUri = Uri.parse(cameraImagePath);
					}
				} else {
					// Trường hợp 2: Data không null
					String dataString = data.getDataString();
					if (dataString != null) {
						imageUri = Uri.parse(dataString);
					}
				}
				// Kiểm tra cuối cùng trước khi Crop
				if (imageUri == null) {
					return;
				}

				// Bắt đầu Crop tại đây
				CropImage.activity(imageUri)
					.setAspectRatio(100, 100)
					.setRequestedSize(1024, 1024)
					.start(requireActivity());
			}
		} else if (requestCode == 203) {
			// Xử lý kết quả Crop
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				// Lấy đường dẫn file đã crop xong
				String chosen = result.getUri().getPath();
				// 3. Thiết lập đường dẫn lưu file mới
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
				String imageFileName = "JPEG_" + timeStamp + "_";

				// Lưu vào thư mục Pictures của điện thoại
				cameraImagePath = android.os.Environment.getExternalStoragePublicDirectory(
						android.os.Environment.DIRECTORY_PICTURES) + "/" + imageFileName + ".jpg";

				FileUtils.copyFile(chosen, cameraImagePath);
				
				Uri[] uris = new Uri[1];
				Uri finalUri = Uri.fromFile(new File(cameraImagePath));
				uris[0] =finalUri;
				filePathCallback.onReceiveValue(uris);

				filePathCallback = null;


			} else if (resultCode == 204) {
				result.getError();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * The request code that onRequestPermissionsResult matches to recognise the camera permission
	 * answer.
	 */
	private int cameraRequestCode =  1002;
	private void requestCameraPermission() {
		String[] permissions = new String[] {
			Manifest.permission.CAMERA
		};
		ActivityCompat.requestPermissions(requireActivity(), permissions, cameraRequestCode);
	}

	boolean hasCameraPermission() {
		return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==  PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Opens the source dialog again once camera permission is known to be granted.
	 */
	void retryImageSource()
	{
		showImageSourceDialog();
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// Pairs with registerEventBus in onViewCreated, so ValueHolder events stop arriving once
		// the fragment is destroyed.
		unregisterEventBus();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permission is checked again here instead of reading grantResults. If it is denied,
		// the waiting upload is answered with null so the page does not wait forever.
		if (requestCode == cameraRequestCode && hasCameraPermission()) {
			retryImageSource();
		} else if (requestCode == cameraRequestCode && filePathCallback != null) {
			filePathCallback.onReceiveValue(null);
			filePathCallback = null;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		registerEventBus();
	}

	@Override
	protected boolean handleOtherCommand(String url, int cmd, SafeJsonObject data) {
		Uri.parse(url).getScheme();
		switch (cmd) {
		case 20: // Đăng ký sự kiện
			EventRegisterFragment fg = EventRegisterFragment.newInstance(song);
			// finishOnDone is turned off so the registration fragment does not close its host when
			// it finishes.
			fg.finishOnDone = false;
			this.pushFragment(fg, true);
			break;
		case 21: // Đổi bài hát
			if (song.isScheduled()) {
				ToastHelper.showSuccessToast(activity, "Đã hết thời gian đăng ký/đổi mới bài hát");
			} else {
				RegisterEventsFragment freg = RegisterEventsFragment.newInstance(song, true);
				freg.hostActivity = activity;
				ActivityFragmentCarrier.show(this.getActivity(), freg);
			}

			break;
		case 22: // Bình chọn
			tryVote();
			break;
		case 31: // Gửi quà
			// The ids are read with readInt and widened to long. The gift is sent only when the
			// present id matches a cached shop item and the receiver id, entry id and amount are
			// all positive.
			long wuid = data.readInt("receiver_id");
			int entryType =  data.readInt("entry_type");
			long entryId =   data.readInt("entry_id");
			int presentId =  data.readInt("present_id");
			ShopItem2 item = FeedCache.getInstance().findItem(presentId);
			int qty  = data.readInt("amount");
			
			if (item != null && wuid > 0 && entryId > 0 && qty > 0) {
				BaseModel entry = null;
				Record rec = null;
				// Entry type 0 is a recording, so the same Record is also passed as rec. Type 2 is
				// a user profile and type 3 is a room. Any other type leaves entry null, and
				// nothing is sent.
				switch (entryType) {
					case 0:
						rec = new Record();
						entry = rec;
						break;
					case 2:
						entry = new UserProfile();
						break;
					case 3: 
						entry = new Room();
						break;
					default:
						break;
				}
				
				// The receiver is given to the server only as a profile that carries the receiver
				// id.
				UserProfile readerProfile = new UserProfile();
				readerProfile.setId(wuid);
				
				if (entry != null) {
					entry.setId(entryId);
					makeDialogCancelable();
					ServerApi2.sendPresent(this.requireActivity(), item, qty, entry, readerProfile, rec, new ServerApi2.TextCallback() {
						@Override
						public void onMessage(String message) {
							try {
								// The loading indicator is hidden before any server message is
								// shown.
								hideLoading();
								if (message != null) {
									ToastHelper.showSuccessToast(activity, message);
								}
								
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
				}
			}
			break;
		default:
			break;
		}
		return true;
	}
	@Subscribe
	@Override
	public void onEvent(ValueHolder ev) {
		// Event number 20 refreshes the current profile's mode from the registry and reloads the
		// page. Every other number goes to the parent handler.
		int eventType = ev.number;
		switch (eventType) {
		case 20:
			AppConfig.getCurrentProfile().setModeFromRegistry(requireActivity(), null);
			reloadPage();
			break;
		default:
			super.onEvent(ev);
			break;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (pendingRefresh) {
			pendingRefresh = false;
			this.reloadPage();
		}
	}
	void tryVote() {
		// Voting is blocked with a toast when the vote start lies in the future, with the time
		// formatted in GMT, or when the event's votes are full. Only when neither applies is the
		// vote sent to the server.
		if (song.voteStart > 0 && !AppHelper.isPastTimestamp(song.voteStart)) {
			String scheduledAt =  AppHelper.formatUnixTimeGmt(song.voteStart);
			String message = String.format(getString(R.string.vote_at), scheduledAt);
			ToastHelper.showSuccessToast(this.requireActivity(), message);
			
		} else if (song.isVoteFull()) {
			String message = getString(R.string.vote_exceeded);
			ToastHelper.showSuccessToast(this.requireActivity(), message);
		} else {
			this.makeDialogCancelable();
			ServerApi2.voteEvent(this.requireActivity(), song, new ServerApi2.ValueCallback2() {
				@Override
				public void onResult(Object item, String message) {
					// A server message is shown as it is. With no message, the same two checks run
					// again, and only if both pass is the result cast to a Record and played with
					// the event.
					if (message != null) {
						ToastHelper.showSuccessToast(GiftWebFragment.this.requireActivity(), message);
					} else {
						if (song.voteStart > 0 && !AppHelper.isPastTimestamp(song.voteStart)) {
							String scheduledAt =  AppHelper.formatUnixTimeGmt(song.voteStart);
							message = String.format(getString(R.string.vote_at), scheduledAt);
							ToastHelper.showSuccessToast(GiftWebFragment.this.requireActivity(), message);


						} else if (song.isVoteFull()) {
							message = getString(R.string.vote_exceeded);
							ToastHelper.showSuccessToast(GiftWebFragment.this.requireActivity(), message);
						} else {
							Record record = (Record)item;
							PlayerActivity.startWithEvent(GiftWebFragment.this.activity, record, song, new SuccessCallback() {
								@Override
								public void onSuccess() {
									// Marks the page for a reload the next time the fragment
									// resumes, instead of reloading while the player is in front.
									pendingRefresh = true;
								}
							});
						}
					}
				}
			});
		}
	}


	@Override
	protected void initViews(View content) {
		super.initViews(content);
		// Needs the "e" argument written by newInstance, and assumes it parses as an Event.
		String jeventstr = this.getArguments().getString("e");
		song = new Event();
		song.parseFrom(SafeJsonObject.fromJsonString(jeventstr));
	}
	/**
	 * The WebView's pending upload callback. Each path that gives up sets it back to null after
	 * answering null: a new request, a cancel, a refused permission or a dialog dismissed without
	 * a choice.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	/**
	 * Holds the camera file path read when a camera result arrives without an Intent. It is
	 * overwritten with the copied crop path in the branch for request code 203.
	 */
	private String cameraImagePath;
	@Override
	protected void setupWebView(WebView webView, String url) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);

		// Overview mode together with a wide viewport makes the page fit the screen width.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		webView.setScrollbarFadingEnabled(false);

		webView.setWebViewClient(new WebViewClient() {
			
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// When a page finishes loading, both the pull-to-refresh spinner and the loading
				// indicator are cleared.
				getSwipeLayout().setRefreshing(false);
				hideLoading();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				Logger2.log("UrlRequest = " + url);


				// mailto links open an email Intent and the WebView reloads its current page.
				// handleUrl then decides about other URLs, and returning false lets the WebView
				// load the URL itself.
				if (url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);
					Intent i = createEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
					startActivity(i);
					view.reload();
					return true;
				} else if (handleUrl(url)) {
					return true;
				} else {
					
					return false;
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				// 1. Nếu có callback cũ đang đợi, giải phóng nó
				if (GiftWebFragment.this.filePathCallback != null) {
					// The WebView waits on each callback it hands out, so an older pending one is
					// answered with null before it is replaced.
					GiftWebFragment.this.filePathCallback.onReceiveValue(null);
				}

				// 2. Gán callback mới
				GiftWebFragment.this.filePathCallback = filePathCallback;


				// 3. Kiểm tra quyền Camera
				if (ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					// Đã có quyền -> Hiện Dialog chọn nguồn (Camera/Gallery)
					retryImageSource();
				} else {
					// Chưa có quyền -> Yêu cầu cấp quyền
					requestCameraPermission();
				}
				return true; // Quan trọng: Trả về true để báo WebView biết mình đã xử lý việc chọn file
			}
		});
		webView.loadUrl(url);
	}
	void showImageSourceDialog() {
		// A one-element array so the anonymous listeners can set it. The dismiss listener uses it
		// to tell a chosen source apart from a plain dismissal.
		final boolean[] sourcePicked = {false};
		ViewHolder menuBuilder = new ViewHolder(R.layout.menu_take_photo_gift);
		DialogPlus menu =
				DialogPlus.newDialog(activity)
				.setContentHolder(menuBuilder)
				.setGravity(Gravity.BOTTOM)
				.setCancelable(false)
				.setExpanded(true)
				.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogPlus bottomMenu) {
						if (!sourcePicked[0] && filePathCallback != null) {
							filePathCallback.onReceiveValue(null);
							filePathCallback = null;
						}
					}
				})
				.create();
		
		// The picker is launched 100 ms after the click, once the dialog has been dismissed.
		// sourcePicked is set before dismiss() so the dismiss listener does not clear the pending
		// callback.
		menu.findViewById(R.id.lnFromCamera).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent(activity, ImagePickerActivity.class);
						// The same crop settings are used for both sources, a square 512x512, and
						// only the picker type value differs. The result returns under
						// CROP_REQUEST_CODE.
						intent.putExtra("EXTRA_TYPE_PICKER", 2);
						intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
						intent.putExtra("aspectX", 100); // Tỉ lệ vuông
						intent.putExtra("aspectY", 100);
						intent.putExtra("outputX", 512);
						intent.putExtra("outputY", 512);

						activity.startActivityForResult(intent, CROP_REQUEST_CODE);
					}
				}, 100);
				sourcePicked[0] = true;
				menu.dismiss();
			}
		});
		menu.findViewById(R.id.lnFromLib).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						Intent intent = new Intent(activity, ImagePickerActivity.class);
						intent.putExtra("EXTRA_TYPE_PICKER", 1);
						intent.putExtra("mode", ImagePickerActivity.PickerMode.CROP);
						intent.putExtra("aspectX", 100); // Tỉ lệ vuông
						intent.putExtra("aspectY", 100);
						intent.putExtra("outputX", 512);
						intent.putExtra("outputY", 512);
						activity.startActivityForResult(intent, CROP_REQUEST_CODE);
					}
				}, 100);
				sourcePicked[0] = true;
				menu.dismiss();
			}
		});
		menu.findViewById(R.id.lnCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissing without a choice already answers null through the dismiss listener.
				// Whichever of the two runs first clears the field, so the other finds it null and
				// the callback is answered once.
				menu.dismiss();
				if (filePathCallback != null) {
					filePathCallback.onReceiveValue(null);
					filePathCallback = null;
				}
			}
		});
		menu.show();
}

	/**
	 * Picker results under this code are delivered straight to the page's upload callback in
	 * onActivityResult.
	 */
	private static final int CROP_REQUEST_CODE =302;

	/**
	 * A camera result under this code goes through an extra crop step before anything reaches the
	 * page.
	 */
	private static final int CAMERA_REQUEST_CODE = 301;
}
