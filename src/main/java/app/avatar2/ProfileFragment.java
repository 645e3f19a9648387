/*
 * Shows one user's profile: a header with avatar, cover image or animated effect, follow, VIP and
 * location sections, above three paged recording lists. initViews, run once from onCreateView,
 * decides whether the profile is the signed-in user's, wires views and tabs and calls
 * loadUserInfo, whose server result reaches applyUserInfo only while needsRefresh is set. Tab
 * scroll reports drive onTabScrolled, which slides the header and keeps all tabs at one offset;
 * pull gestures stretch the header and resetAppBar animates it back. Avatar and cover images go
 * from showPhotoMenu through the picker and onActivityResult to background upload tasks. RxJava
 * subscriptions share disposables, created in onActivityCreated and cleared on pause.
 */
package app.avatar2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.livekara.myroompage.MyRoomPageActivity;
import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.assets.gifthistory.GiftHistoryActivity;
import com.tortefen.mykara.assets.user.UserAssetActivity;
import com.tortefen.mykara.chat.ActivityRecents;
import com.tortefen.mykara.chat.views.PhotoViewer;
import com.tortefen.mykara.collap.ThucSwipeLayout;
import com.tortefen.mykara.customview.AvatarImage;
import com.tortefen.mykara.customview.CircleProgressBar;
import com.tortefen.mykara.findfriend.ActivityListFriends;
import com.tortefen.mykara.fragment.BaseFragment;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.sendspecialmess.SpecialMessageDialog;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;
import com.tortefen.mykara.utils.LottieAnimationViewEx;
import com.tortefen.mykara.utils.cropimages.ImagePickerActivity;

import blocklist.BlockListFragment;
import app.chat.FirebaseChatService;
import app.chat.HistoryRecord;
import app.chat.RecentsList;
import app.util2.AppHelper;
import app.event.ValueHolder;
import fame.NotAchievedViewHolder;
import app.feed.PageFragment;
import app.feed.PageListener;
import app.feed.PositionListener;
import app.feed.RecordedListFragment;
import app.feed.RecordedListFragment2;
import app.feed.TabPagerAdapter;
import app.banner.BannerController;
import app.banner.OpenDataBanner;
import app.friends.AccountsCallback;
import app.friends.FriendFinderFragment;
import imaging.ImageResizer;
import app.json.SafeJsonObject;
import app.model2.Achievement;
import app.model2.ActivityStore;
import app.model2.BaseModel;
import app.model2.Effect;
import app.model2.EffectManager;
import app.model2.FameManager;
import app.model2.LocationInfo;
import app.model2.Record;
import app.model2.ServerApi2;
import app.model2.SessionManager;
import app.model2.UserProfile;
import app.model2.UserRanks;
import app.more.MoreFragment;
import app.flag.ReportUserFragment;
import v9.AppConfig;
import app.config.StoragePaths;
import app.system.AppUtils;
import app.net.UploadHelper;
import app.net.UploadListener;
import app.util.AppPreferences;
import app.util.CountingThread;
import app.util.LogUtils;
import app.util.NetworkUtils;
import app.util.ToastHelper;
import app.util.UserNameSpans;
import app.util.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = ProfileFragment.class.getSimpleName();

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View appBar;
    /**
     * Holds the VIP refresh timer, the reverse-geocode lookup and the guide timeout; it is null
     * until onActivityCreated, and each clear() call disposes all of them together.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;
    private View layoutView; //layout body

    private ProgressBar loadingProgress;
    /**
     * Package-private so the upload callbacks can hide it; uploadAvatar and uploadCover show it.
     */
    ProgressBar uploadProgress;
    /**
     * Pull-to-refresh ring around the avatar, filled by onDragging; if it is above 90 on release,
     * resetAppBar starts a reload.
     */
    private CircleProgressBar progressIndicator;

    private TextView tabDuet, tabRecorder, tabUser;
    private ThucSwipeLayout swipeLayout;
    private ImageView coverImage;
    private AvatarImage avatarImage;
    private ViewGroup effectView;
    /**
     * Lottie view reported by EffectManager; null until an effect loads, and resized in
     * resizeCover.
     */
    private LottieAnimationViewEx effectAnimation;
    private ImageView lightingView;

    private Button btnRefresh;
    private TextView topFanCount, followerCount, followingCount, captionText;
    private View btnUserAsset, btnMyRoom, sectionFollow, sectionVip, sectionUpgrade;
    private TextView subscriptionText, locationText;
    private RelativeLayout offlineLayout, followLayout;
    private ImageView imgChangeCover, btnProfileMore;
    private TextView factorExpText;
    private CheckBox followCheckBox;
    private TextView followText;
    private ProgressBar followProgress;
    private TextView titleView;
    TextView userIdText;
    private View includeBarNew;
    private View bgUserNameView;
    private View specialMessGuideView;
    private View parentActionBarView, chatMeFrame;
    /**
     * Viewer added over rootView when the avatar is tapped; null while it is not shown.
     */
    PhotoViewer avatarPopup;

    /**
     * Profile being shown; set by newInstance, replaced by the signed-in user's profile in
     * initViews when null or same id, and in onResume when the id matches.
     */
    private UserProfile currentUser;
    /**
     * Tab under the pager's current page; onTabScrolled and onEvent read it, so it must track
     * onPageSelected.
     */
    private PageFragment currentTabFragment;
    /**
     * Banner controller used only on one's own profile, paused in onPause.
     */
    BannerController floatingButtonHelper;
    private final int TAB_DUET = 1, TAB_RECORDER = 2;

    /**
     * Inflated once and reused, so initViews runs only on the first onCreateView.
     */
    private View rootView = null;
    /**
     * needsRefresh gates applying loadUserInfo results: it is set before each load and by
     * onCreateView, and cleared in onPause so late responses are dropped. isOwnProfile is true
     * when the shown id equals the signed-in user's.
     */
    private boolean needsRefresh = false, isOwnProfile = false;
    /**
     * coverHeight is three quarters of the screen width, e.g. 810 px on a 1080 px wide display;
     * currentTabIndex mirrors the pager page.
     */
    private int currentTabIndex, coverHeight;
    /**
     * When this is non-null at pause, user-state listening is stopped and the field reset.
     */
    com.google.firebase.database.DatabaseReference chatNotiRef;
    /**
     * Last listener registered by bindChatNotification; it is removed before each re-registration
     * and in onDestroy.
     */
    FirebaseChatService.OnConversationsChangedListener chatNotiListener;
    /**
     * Duet, recorded and user tabs at pager positions 0, 1 and 2, filled once by setupTabs.
     */
    private ArrayList<PageFragment> tabFragments = new ArrayList<>();
    private TabPagerAdapter profileAdapter;

    /**
     * scrollOffset accumulates the current tab's scroll. maxScroll is that offset capped at
     * appBarHeight - minAppBarHeight, the distance the header can slide up. appBarHeight is
     * recomputed by updateAppBarHeight and is the resting height after a pull.
     */
    private int scrollOffset = 0, maxScroll = 0, appBarHeight = 0, minAppBarHeight = 0;
    /**
     * Views hit-tested in order by tabClickListener.onOffsetChanged; the first one under the touch
     * point receives onClick.
     */
    private ArrayList<View> clickableViews = new ArrayList<>();
    /**
     * paused is true between onPause and the end of onResume.
     */
    boolean avatarLoaded = false, paused;
    /**
     * Set in initViews from the package manager; CameraLaunchRunnable refuses to launch the picker
     * when it is false.
     */
    boolean hasCamera = false;
    /**
     * True when the profile effect has a non-empty gradient; then the name background and the
     * action bar swap visibility as the header scrolls.
     */
    private boolean hasLiveCover = false;
    /**
     * Last header Y passed to setAppBarPositionY, reapplied when an effect animation finishes
     * loading.
     */
    private int appBarPositionY = 0;

    /**
     * Requested before opening the photo menu; the answer arrives in onRequestPermissionsResult.
     */
    String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
    /**
     * Last cover URL given to Glide; loadCover returns early when the new URL equals it.
     */
    private String coverUrl;

    public ProfileFragment() {
    }

    /**
     * Stores the profile on the new instance and registers it with ActivityStore; a null profile
     * later makes initViews show the signed-in user.
     */
    public static ProfileFragment newInstance(UserProfile profile) {
        AppHelper.log("HomeFragmentProfile creation");
        ProfileFragment fragment = new ProfileFragment();
        fragment.currentUser = profile;
        ActivityStore.add(profile);
        return fragment;
    }

    /**
     * The answer comes back to onRequestPermissionsResult with this code, 2003 for avatar and 2004
     * for cover.
     */
    private void requestCameraPermission(int requestCode) {
        requestPermissions(cameraPermissions, requestCode);
    }

    /**
     * Looks up the administrative area for a location with the platform Geocoder on an io thread,
     * then on the main thread shows it with the distance to the signed-in user. Failures only log.
     */
    private void reverseGeocode(LocationInfo location) {
        disposables.add(io.reactivex.Flowable.create(new io.reactivex.FlowableOnSubscribe<String>() {
                            @Override
                            public void subscribe(io.reactivex.FlowableEmitter<String> emitter) throws Exception {
                                String errorMessage = "";
                                String adminArea = "";

                                // requireContext runs on the io thread here and throws if the
                                // fragment is no longer attached.
                                Geocoder geocoder = new Geocoder(requireContext(), Locale.getDefault());
                                List<Address> addresses = new ArrayList<>();

                                try {
                                    // maxResults is 1: only the first address is used below.
                                    addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                                } catch (IOException e) {
                                    if (!emitter.isCancelled()) {
                                        errorMessage = getString(R.string.service_not_available);
                                        emitter.onError(new Exception(errorMessage));
                                    }
                                } catch (IllegalArgumentException e) {
                                    if (!emitter.isCancelled()) {
                                        errorMessage = getString(R.string.invalid_lat_long_used);
                                        emitter.onError(new Exception(errorMessage));
                                    }
                                }

                                // An empty list after a caught exception keeps that exception's
                                // message; otherwise the no-address message is used.
                                if (addresses.isEmpty()) {
                                    if (!emitter.isCancelled()) {
                                        if (TextUtils.isEmpty(errorMessage)) {
                                            errorMessage = getString(R.string.no_address_found);
                                        }
                                        emitter.onError(new Exception(errorMessage));
                                    }
                                } else {
                                    Address address = addresses.get(0);
                                    if (!emitter.isCancelled()) {
                                        // Only the admin area is emitted; an address without one
                                        // ends in an error.
                                        if (address.getAdminArea() != null) {
                                            adminArea = address.getAdminArea();
                                            emitter.onNext(adminArea);
                                        } else {
                                            emitter.onError(new Exception("No AdminArea"));
                                        }
                                    }
                                }
                            }
                        }, io.reactivex.BackpressureStrategy.BUFFER).
                        subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                        observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                        subscribe(
                                new io.reactivex.functions.Consumer<String>() {
                                    @Override
                                    public void accept(String result) throws Exception {
                                        Log.d(TAG, "Location: " + result);
                                        locationText.setVisibility(View.VISIBLE);
                                        // Shows text such as "Area, 3.2 km", with the distance to
                                        // one decimal in US locale so the separator is always a
                                        // dot.
                                        locationText.setText(String.format(Locale.US, "%s, %.1f km", result, currentUser.distanceTo(AppConfig.getCurrentProfile().user.location)));
                                    }
                                },
                                new io.reactivex.functions.Consumer<Throwable>() {
                                    //show error msg
                                    @Override
                                    public void accept(Throwable error) throws Exception {
                                        Log.d(TAG, "onError: " + error.getMessage());
                                    }
                                }));
    }

    /**
     * Highlights the tab label at index 0, 1 or 2 in the theme's actionbar color, falling back to
     * kTableViewLabelColor, and sets the other two to that label color; other indexes change
     * nothing.
     */
    private void updateTabColors(int index) {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{R.attr.actionbar});
        int color = a.getColor(0, getResources().getColor(R.color.kTableViewLabelColor));
        a.recycle();

        switch (index) {
            case 0:
                ((TextView) rootView.findViewById(R.id.tab_duet)).setTextColor(color);
                ((TextView) rootView.findViewById(R.id.tab_recorder)).setTextColor(getResources().getColor(R.color.kTableViewLabelColor));
                ((TextView) rootView.findViewById(R.id.tab_user)).setTextColor(getResources().getColor(R.color.kTableViewLabelColor));

                break;
            case 1:
                ((TextView) rootView.findViewById(R.id.tab_duet)).setTextColor(getResources().getColor(R.color.kTableViewLabelColor));
                ((TextView) rootView.findViewById(R.id.tab_recorder)).setTextColor(color);
                ((TextView) rootView.findViewById(R.id.tab_user)).setTextColor(getResources().getColor(R.color.kTableViewLabelColor));

                break;
            case 2:
                ((TextView) rootView.findViewById(R.id.tab_duet)).setTextColor(getResources().getColor(R.color.kTableViewLabelColor));
                ((TextView) rootView.findViewById(R.id.tab_recorder)).setTextColor(getResources().getColor(R.color.kTableViewLabelColor));
                ((TextView) rootView.findViewById(R.id.tab_user)).setTextColor(color);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the header to newPos (0 or negative). With a live cover the action bar shows only
     * after the header has moved up more than 50 dp; e.g. newPos -200 px at 3x density (150 px)
     * shows the action bar and hides the gradient name background. Without a live cover the action
     * bar always shows.
     */
    private void setAppBarPositionY(int newPos) {
        AppHelper.log("setAppBarPositionY: " + newPos);
        appBarPositionY = newPos;
        appBar.setY(newPos);

        int titleHeight = ViewUtils.dpToPx(50);

        if (hasLiveCover) {
            if (newPos * -1 > titleHeight) {
                parentActionBarView.setVisibility(View.VISIBLE);
                if (hasLiveCover && bgUserNameView != null) {
                    bgUserNameView.setVisibility(View.GONE);
                }
            } else {
                parentActionBarView.setVisibility(View.GONE);
                if (hasLiveCover && bgUserNameView != null) {
                    bgUserNameView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            parentActionBarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onTabScrolled enables these only while the header is fully collapsed.
     */
    private void setTabsClickable(boolean state) {
        tabDuet.setClickable(state);
        tabRecorder.setClickable(state);
        tabUser.setClickable(state);
    }

    /**
     * Applies a freshly loaded profile to the header. Header texts, avatar and cover change only
     * while needsRefresh is set, and the tabs load only when scrollOffset is 0.
     */
    private void applyUserInfo(UserProfile otherUser) {
        // hasLiveCover is decided first, because setTitle's Vip suffix, loadCover and
        // setAppBarPositionY depend on it; it is true only when the effect id is positive, the
        // effect is found and it has at least one gradient color.
        if (otherUser.effectIdProfile > 0) {
            Effect effect = AppConfig.getCurrentProfile().client.findEffectById(otherUser.effectIdProfile);
            if (effect != null) {
                if (effect.gradient != null && effect.gradient.length > 0) {
                    hasLiveCover = true;
                } else {
                    hasLiveCover = false;
                }
            } else {
                hasLiveCover = false;
            }
        } else {
            hasLiveCover = false;
        }

        // Both the loading spinner and the pull ring are hidden once connected; setOfflineState
        // below also hides loading.
        if (NetworkUtils.isConnected(activity)) {
            loadingProgress.setVisibility(View.GONE);
            progressIndicator.setVisibility(View.GONE);
        }

        setOfflineState(!NetworkUtils.isConnected(activity));

        LogUtils.logFields("MSAccount", otherUser);
        if (NetworkUtils.isConnected(activity)) {
            if (isOwnProfile) {
                // Hide follow section and show button settings when our account.
                imgChangeCover.setVisibility(View.VISIBLE);
                // Inside MainActivity the edit button replaces back; in any other host activity
                // back is shown instead.
                if (activity instanceof MainActivity) {
                    imgBack.setVisibility(View.GONE);
                    imgEditAccount.setVisibility(View.VISIBLE);
                } else {
                    imgBack.setVisibility(View.VISIBLE);
                    imgEditAccount.setVisibility(View.GONE);
                }
                followLayout.setVisibility(View.GONE);
            } else {
                // Show follow section and hide button settings when is not our account.
                imgBack.setVisibility(View.VISIBLE);
                imgEditAccount.setVisibility(View.GONE);
                followLayout.setVisibility(View.VISIBLE);
                setFollowState(isFollowing(otherUser.getId()));
                imgChangeCover.setVisibility(View.GONE);
            }
            userIdText.setText("" + currentUser.getId());

            if (isOwnProfile) {
                // Seconds until the bonus ends. E.g. 90000 s is 1.04 days, shown as 2 days via
                // ceil; 5400 s gives 1.5 hours; 1500 s gives 25 minutes. The text shows only when
                // the factor exceeds 1.
                long relTime = UserRanks.getInstance().getBonusTime() - System.currentTimeMillis() / 1000;
                if (relTime > 0) {
                    float second = relTime;
                    float day = second / (3600 * 24);
                    double factor = UserRanks.getInstance().getFactor(otherUser);

                    if (factor > 1) {
                        String txt;
                        if (day >= 1) {
                            txt = String.format(getString(R.string.day_to_x_exp), (int) Math.ceil(day), factor);
                        } else {
                            float hour = second / 3600;
                            if (hour >= 1) {
                                txt = String.format(getString(R.string.day_to_x_exp_hours), hour, factor);
                            } else {
                                int mins = (int) Math.ceil(second / 60.0f);
                                txt = String.format(getString(R.string.day_to_x_exp_mins), mins, factor);
                            }
                        }
                        factorExpText.setVisibility(View.VISIBLE);
                        factorExpText.setText(txt);
                    } else {
                        factorExpText.setVisibility(View.GONE);
                    }
                } else {
                    factorExpText.setVisibility(View.GONE);
                }
                updateVipState();

                // Re-evaluates the VIP state every minute; startRefreshTimer clears disposables
                // first, so repeated loads keep one timer.
                startRefreshTimer();
            } else {
                factorExpText.setVisibility(View.GONE);
                sectionVip.setVisibility(View.GONE);
                sectionUpgrade.setVisibility(View.GONE);

                // Other users: the distance is shown from the stored locality if there is one;
                // otherwise, when the coordinates are not both zero, reverseGeocode fills the text
                // later. A location marked off stays hidden.
                locationText.setVisibility(View.GONE);
                LocationInfo loc = currentUser.location;
                if (loc.locationOff) {
                    locationText.setVisibility(View.GONE);
                } else {
                    if (!TextUtils.isEmpty(loc.locality)) {
                        locationText.setVisibility(View.VISIBLE);
                        locationText.setText(String.format(
                                Locale.US,
                                "%s, %.1f km", currentUser.location.locality,
                                currentUser.distanceTo(AppConfig.getCurrentProfile().user.location)));
                    } else if (loc.longitude != 0 || loc.latitude != 0) {
                        reverseGeocode(loc);
                    }
                }
            }

            updateFameFrame();

            // The Vip suffix is left out when there is a live cover.
            if (needsRefresh) {
                if (otherUser.getExpLevel() > 0 && !hasLiveCover) {
                    setTitle(otherUser.username + " [Vip " + otherUser.getExpLevel() + "]");
                } else {
                    setTitle(otherUser.username);
                }
                captionText.setText(otherUser.status);
                topFanCount.setText(R.string.top_n_fan);
                followerCount.setText(otherUser.followers + "\n" + activity.getString(R.string.followers));
                followingCount.setText(otherUser.following + "\n" + activity.getString(R.string.following));

                Log.wtf("AVATARVER", "" + otherUser.avatarVersion);

                avatarImage.bindAccount(currentUser, false);
                avatarImage.reloadAvatar(!isOwnProfile, true);
                // Avatar taps open the photo viewer when the user has photos, or the avatar photo
                // menu on one's own profile without photos.
                avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentUser.getPhotos() != null && currentUser.getPhotos().size() > 0) {
                            avatarPopup = new PhotoViewer(
                                    0,
                                    currentUser.getPhotos(),
                                    activity);
                            // The viewer's content view is added to rootView, so dismissing it
                            // removes that view and clears avatarPopup.
                            avatarPopup.dismissListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        ((ViewGroup) rootView).removeView(avatarPopup.getContentView());
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    avatarPopup = null;
                                }
                            };
                            ((ViewGroup) rootView).addView(avatarPopup.getContentView());
                        } else if (isOwnProfile) {
                            showPhotoMenu(1);
                        }
                    }
                });
                avatarImage.scheduleRetry();
                // Receives the hasLiveCover value computed at the top of this method.
                loadCover(hasLiveCover, otherUser);
            }
        } else {
            ToastHelper.showErrorToast(activity, activity.getString(R.string.message_network_error));
        }

        // Runs online and offline so the header height matches the fame frame.
        updateAppBarHeight();

        // Tabs reload only when the header is not scrolled.
        if (scrollOffset == 0) {
            Iterator<PageFragment> it = tabFragments.iterator();
            while (it.hasNext()) {
                PageFragment fragment = it.next();
                fragment.load();
            }
        }
    }

    /**
     * Follow state comes from the session's joinedUserIds, with no server call.
     */
    private boolean isFollowing(long uid) {
        return AppConfig.getCurrentProfile().joinedUserIds.contains(uid);
    }

    /**
     * Sets the checkbox and label together: followed uses the theme's actionbar color, unfollowed
     * the plain label color. The follow callbacks pass the negated checkbox state to undo an
     * optimistic toggle.
     */
    private void setFollowState(boolean followed) {
        Log.d(TAG, "setFollowUser: " + followed);
        followCheckBox.setChecked(followed);
        if (followed) {
            followText.setText(getString(R.string.followed_user_suggest));
            TypedValue typedValue = new TypedValue();
            // resolveAttribute yields the theme's actionbar color resource, then ContextCompat
            // turns it into a color.
            requireContext().getTheme().resolveAttribute(R.attr.actionbar, typedValue, true);
            int color = ContextCompat.getColor(requireContext(), typedValue.resourceId);
            followText.setTextColor(color);
        } else {
            followText.setText(getString(R.string.follow));
            followText.setTextColor(ContextCompat.getColor(requireContext(), R.color.kTableViewLabelColor));
        }
    }

    /**
     * When a profile effect is found, the static cover is hidden and EffectManager renders into
     * effectView; otherwise Glide loads the user's cover URL, or a bundled asset chosen by
     * AppConfig.getCoverImagePath.
     */
    private void loadCover(boolean hasLiveCover, UserProfile otherUser) {

        Effect effect = null;
        if (otherUser.effectIdProfile > 0) {
            effect = AppConfig.getCurrentProfile().client.findEffectById(otherUser.effectIdProfile);
        }
        if (effect != null) {
            coverImage.setVisibility(View.GONE);
            effectView.setVisibility(View.VISIBLE);
            EffectManager.displayEffect(getContext(), effect, effectView, true, new app.model2.Api.ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object data) {
                    // Once the effect turns out to be a Lottie view, it is kept for resizeCover
                    // and the header visibility is reapplied on the UI thread.
                    if (data != null && data instanceof LottieAnimationViewEx) {
                        effectAnimation = (LottieAnimationViewEx) data;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAppBarPositionY(appBarPositionY);
                            }
                        });

                    }

                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });

            // The parameter shadows the field; applyUserInfo passes the field's value.
            if (hasLiveCover) {
                int[] rgbs = effect.gradient;
                // One color is repeated to make a flat fill, two form start and end; any other
                // count leaves the background unchanged.
                if (rgbs.length == 1) {
                    setGradientBackground(bgUserNameView, rgbs[0], rgbs[0]);
                } else if (rgbs.length == 2) {
                    setGradientBackground(bgUserNameView, rgbs[0], rgbs[1]);
                }
                parentActionBarView.setVisibility(View.GONE);
                // Header offset as a positive distance; e.g. appBar Y -200 px gives 200, compared
                // with 50 dp as in setAppBarPositionY.
                float actionbarH = appBar.getY() * (-1);
                int titleHeight = ViewUtils.dpToPx(50);
                if (actionbarH > titleHeight) {
                    parentActionBarView.setVisibility(View.VISIBLE);
                    if (hasLiveCover && bgUserNameView != null) {
                        bgUserNameView.setVisibility(View.GONE);
                    }
                } else {
                    parentActionBarView.setVisibility(View.GONE);
                    if (hasLiveCover && bgUserNameView != null) {
                        bgUserNameView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                parentActionBarView.setVisibility(View.VISIBLE);
                bgUserNameView.setVisibility(View.GONE);
            }
        } else {
            parentActionBarView.setVisibility(View.VISIBLE);
            bgUserNameView.setVisibility(View.GONE);
            coverImage.setVisibility(View.VISIBLE);
            effectView.setVisibility(View.GONE);

            String cover;
            if (otherUser.cover != null && otherUser.cover.length() > 0) {
                cover = otherUser.cover;
            } else {
                // Default asset, kept if getCoverImagePath throws.
                cover = "file:///android_asset/account_cover/me_background0.jpg";
                try {
                    cover = "file:///android_asset/" + AppConfig.getCoverImagePath(otherUser.pendingCount, (int) otherUser.getId());
                } catch (Exception e) {
                }
            }


            // Skips Glide when the URL equals the last one loaded.
            if (cover.equals(coverUrl)) {
                return;
            } else {
                coverUrl = cover;
            }

            // The coverVersion signature makes Glide treat a changed version of the same URL as a
            // new image.
            com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(cover).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform().signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(otherUser.coverVersion))))
                    .into(coverImage);
        }
    }

    /**
     * Scales the effect by half the pull distance: scale = (coverHeight + dif/2) / coverHeight.
     * E.g. coverHeight 810 and dif 100 give 860/810 ≈ 1.062 and height 860; a 1080 px wide root
     * gives width 1146 and X -33, keeping the animation centered.
     */
    private void resizeCover(float dif) {
        ViewGroup.LayoutParams p = effectView.getLayoutParams();
        float scale = (coverHeight + dif / 2.f) / (float) coverHeight;
        p.height = (int) (coverHeight * scale);
        effectView.setLayoutParams(p);

        if (effectAnimation != null) {
            ViewGroup.LayoutParams params = effectAnimation.getLayoutParams();
            params.height = (int) (coverHeight * scale);
            params.width = (int) ((float) rootView.getWidth() * scale);
            effectAnimation.setLayoutParams(params);
            effectAnimation.setX((rootView.getWidth() - params.width) / 2);
        }
    }

    /**
     * Asks for confirmation before blocking the shown user; only the positive button calls
     * blockUser(true).
     */
    private void showBlockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_block, null);
        builder.setView(view);
        ((TextView) view.findViewById(R.id.title_block)).setText(String.format("%s %s?", getString(R.string.block), currentUser.username));
        builder.setNegativeButton(R.string.cancel2, null);
        builder.setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                blockUser(true);
            }
        });
        builder.create().show();
    }

    /**
     * Edits the caption in a dialog; the clear icon shows only while the field has text. OK
     * dismisses the dialog, shows loading and sends the text through updateCaption, whose callback
     * hides loading.
     */
    private void showCaptionDialog(String caption) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_caption, null);
        ImageView imgCleartext = view.findViewById(R.id.imgCleartext);
        EditText edtCaption = view.findViewById(R.id.edtCaption);
        TextView btCancel = view.findViewById(R.id.btCancel);
        TextView btOk = view.findViewById(R.id.btOk);

        edtCaption.setText(caption);
        // Places the cursor at the end of the existing caption.
        edtCaption.setSelection(edtCaption.getText().length());

        if (TextUtils.isEmpty(caption)) {
            imgCleartext.setVisibility(View.GONE);
        } else {
            imgCleartext.setVisibility(View.VISIBLE);
        }
        edtCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    imgCleartext.setVisibility(View.VISIBLE);
                } else {
                    imgCleartext.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
        builder.setView(view);
        final Dialog dialog = builder.create();
        dialog.setCancelable(true);
        // Clearing these flags lets the EditText take focus and the keyboard open with the dialog.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showLoading();
                updateCaption(edtCaption.getText().toString());
            }
        });


        imgCleartext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtCaption.setText("");
            }
        });
    }

    /**
     * Bottom sheet with different entries for one's own profile (block list, edit info) and for
     * another user's (block, unblock, report).
     */
    private void showMoreMenu() {

        if (isOwnProfile) {
            com.orhanobut.dialogplus.ViewHolder builder = new com.orhanobut.dialogplus.ViewHolder(R.layout.menu_more_my_profile);

            com.orhanobut.dialogplus.DialogPlus menu = com.orhanobut.dialogplus.DialogPlus.newDialog(activity)
                    .setContentHolder(builder)
                    .setGravity(Gravity.BOTTOM)
                    .setExpanded(false)
                    .setCancelable(true)
                    .create();

            View lnBlockList = menu.findViewById(R.id.lnBlockList);
            View lnEditInfo = menu.findViewById(R.id.lnEditInfo);
            View lnCancel = menu.findViewById(R.id.lnCancel);

            lnBlockList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The block list opens only when tabsAdapter exists; it is appended and
                    // selected as the last page.
                    if (tabsAdapter != null) {
                        tabsAdapter.addFragment(new BlockListFragment());
                        fragmentSwitcher.setCurrentItem(tabsAdapter.getCount() - 1);
                    }
                    menu.dismiss();
                }
            });
            lnEditInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabsAdapter != null) {
                        tabsAdapter.addFragment(new EditAccountFragment());
                        fragmentSwitcher.setCurrentItem(tabsAdapter.getCount() - 1);
                    } else {
                        // Without a tabsAdapter the edit screen opens through
                        // ActivityFragmentCarrier.
                        ActivityFragmentCarrier.openFragment(activity, new EditAccountFragment());
                    }
                    menu.dismiss();
                }
            });
            lnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                }
            });
            menu.show();
        } else {
            com.orhanobut.dialogplus.ViewHolder builder = new com.orhanobut.dialogplus.ViewHolder(R.layout.menu_more_user_profile);

            com.orhanobut.dialogplus.DialogPlus menu = com.orhanobut.dialogplus.DialogPlus.newDialog(activity)
                    .setContentHolder(builder)
                    .setGravity(Gravity.BOTTOM)
                    .setExpanded(false)
                    .setCancelable(true)
                    .create();

            View lnBlock = menu.findViewById(R.id.lnBlock);
            View lnUnBlock = menu.findViewById(R.id.lnUnBlock);
            View lnReport = menu.findViewById(R.id.lnReport);
            View lnCancel = menu.findViewById(R.id.lnCancel);
            lnBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    showBlockDialog();
                }
            });
            lnUnBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    blockUser(false);
                }
            });
            lnReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    openReport();
                }
            });

            lnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                }
            });

            // Only one of block and unblock is offered, chosen by the user's blocked flag.
            if (currentUser.blocked) {
                menu.findViewById(R.id.lnBlock).setVisibility(View.GONE);
                menu.findViewById(R.id.lnUnBlock).setVisibility(View.VISIBLE);
            } else {
                menu.findViewById(R.id.lnBlock).setVisibility(View.VISIBLE);
                menu.findViewById(R.id.lnUnBlock).setVisibility(View.GONE);
            }

            menu.show();
        }
    }

    private void showSendPostcard() {
        new SpecialMessageDialog(activity, currentUser).show();
    }

    /**
     * Clears every subscription in disposables, then calls updateVipState once a minute on the
     * main thread; the first tick comes after one minute.
     */
    private void startRefreshTimer() {
        disposables.clear();

        disposables.add(
                io.reactivex.Flowable.interval(1, TimeUnit.MINUTES)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                new io.reactivex.functions.Consumer<Long>() {
                                    @Override
                                    public void accept(Long completed) throws Exception {
                                        updateVipState();
                                    }
                                }));
    }

    /**
     * With a live cover, the cover menu offers only going back to one's own cover; otherwise it
     * offers camera or library, whose listeners carry type through to the picker request code.
     */
    private void showPhotoMenu(final int type) { // type = 1: avatar, type = 2: cover
        if (type == 2 && hasLiveCover) {

            com.orhanobut.dialogplus.ViewHolder builder = new com.orhanobut.dialogplus.ViewHolder(R.layout.menu_take_photo_gift_effect);

            com.orhanobut.dialogplus.DialogPlus menu = com.orhanobut.dialogplus.DialogPlus.newDialog(activity)
                    .setContentHolder(builder)
                    .setGravity(Gravity.BOTTOM)
                    .setExpanded(false)
                    .setCancelable(true)
                    .create();

            View lnUseYourCover = menu.findViewById(R.id.lnUseYourCover);
            View lnCancel = menu.findViewById(R.id.lnCancel);

            lnUseYourCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs 100 ms later, after the menu.dismiss() call below has run.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (NetworkUtils.isConnected(requireContext())) {
                                // Sends the effect built here for the signed-in user; a null
                                // message means success and reruns onResume to reload the profile.
                                Effect effect = Effect.create(requireContext(), 6);

                                ServerApi2.sendEffect(requireActivity(), effect, AppConfig.getCurrentProfile().user,
                                        new ServerApi2.StatusCallback() {
                                            @Override
                                            public void onResult(int statusCode, String message) {

                                                if (message == null) {
                                                    onResume();
                                                } else {
                                                    ToastHelper.showErrorToast(requireActivity(), message);
                                                }
                                            }
                                        });
                            } else {
                                ToastHelper.showErrorToast(requireActivity(), getString(R.string.internet_offline));

                            }
                        }
                    }, 100);
                    menu.dismiss();
                }
            });


            lnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                }
            });

            menu.show();
        } else {
            // The camera and library entries get listeners that dismiss the menu and post the
            // picker launch 100 ms later, carrying type.
            com.orhanobut.dialogplus.ViewHolder builder = new com.orhanobut.dialogplus.ViewHolder(R.layout.menu_take_photo_gift);
            com.orhanobut.dialogplus.DialogPlus menu = com.orhanobut.dialogplus.DialogPlus.newDialog(activity)
                    .setContentHolder(builder)
                    .setGravity(Gravity.BOTTOM)
                    .setExpanded(false)
                    .setCancelable(true) //backgroundDimEnabled
                    .create();
            View lnFromCamera = menu.findViewById(R.id.lnFromCamera);
            View lnFromLib = menu.findViewById(R.id.lnFromLib);
            View lnCancel = menu.findViewById(R.id.lnCancel);
            lnFromCamera.setOnClickListener(new CameraOptionClickListener(this, type, menu));
            lnFromLib.setOnClickListener(new GalleryOptionClickListener(this, type, menu));
            lnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                }
            });
            menu.show();
        }
    }

    /**
     * Refreshes the profile from the server and passes a success to applyUserInfo; an error only
     * hides the spinners. Results that arrive while needsRefresh is false, e.g. after onPause, are
     * ignored, and exceptions while applying are only printed.
     */
    private void loadUserInfo(final UserProfile profile) {
        if (NetworkUtils.isConnected(activity)) {
            ServerApi2.refreshUserInfo(activity, profile, new ServerApi2.ItemListCallback3() {
                @Override
                public void onItemList(BaseModel item, String message) {
                    if (needsRefresh) {
                        try {
                            if (message == null) {
                                UserProfile otherUser = (UserProfile) item;
                                applyUserInfo(otherUser);
                            } else {
                                loadingProgress.setVisibility(View.GONE);
                                progressIndicator.setVisibility(View.GONE);
                            }

                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } else {
            ToastHelper.showErrorToast(activity, activity.getString(R.string.message_network_error));
        }
    }


    /**
     * Order matters: onOffsetChanged stops at the first view that contains the touch point.
     */
    private void collectTabViews() {
        clickableViews.clear();
        clickableViews.add(avatarImage);
        clickableViews.add(imgChangeCover);
        clickableViews.add(followerCount);
        clickableViews.add(followingCount);
        clickableViews.add(topFanCount);
        clickableViews.add(followCheckBox);
        clickableViews.add(btnUserAsset);
        clickableViews.add(btnMyRoom);
        clickableViews.add(captionText);
        clickableViews.add(tabDuet);
        clickableViews.add(tabRecorder);
        clickableViews.add(tabUser);
        clickableViews.add(sectionVip);
        clickableViews.add(sectionUpgrade);
        clickableViews.add(chatMeFrame);
    }

    /**
     * Header height is the height_app_bar dimension plus 24 dp when the user has a fame that
     * FameManager can find; e.g. a 300 px base at 3x density gives 372 px with a fame.
     */
    public static int calculateAppBarHeight(Context c, UserProfile currentChongUser) {
        int fameTopMargin = 0;
        int appBarHeight = (int) c.getResources().getDimension(R.dimen.height_app_bar);
        boolean hasFame = currentChongUser.getFameId() > 0 && FameManager.getInstance().findFame(currentChongUser.getFameId()) != null;
        if (hasFame) {
            fameTopMargin = ViewUtils.dpToPx(24);
        }
        return appBarHeight + fameTopMargin;
    }

    /**
     * Blocks or unblocks currentUser, with loading shown around the request and the result
     * toasted; offline it only shows the network error.
     */
    private void blockUser(boolean blocked) {
        if (NetworkUtils.isConnected(BaseApplication.getInstance())) {
            showLoading();
            ServerApi2.setUserBlocked(requireActivity(), blocked, currentUser, new ServerApi2.ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object data) {
                    hideLoading();
                    ToastHelper.showSuccessToast(requireActivity(), getString(R.string.message_succeed));
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideLoading();
                    ToastHelper.showErrorToast(requireActivity(), message);
                }
            });
        } else {
            ToastHelper.showErrorToast(requireActivity(), getString(R.string.message_network_error));
        }
    }

    /**
     * Shows the send guide on the first call and then on every fifth: the stored count defaults to
     * 4, so the first call reaches 5, shows the guide and stores 0; the next four calls store 1 to
     * 4.
     */
    private void updateSpecialMessGuide() {
        int showCount = AppPreferences.getIntPref(requireContext(), "PROFILE_SEND_SPECIAL_MESS", 4);
        showCount++;
        if (showCount == 5) {
            specialMessGuideView.setVisibility(View.VISIBLE);
            // intervalRange(0, 1, 10, 10) emits a single value after 10 seconds, which hides the
            // guide.
            disposables.add(
                    io.reactivex.Flowable.intervalRange(0, 1, 10, 10, TimeUnit.SECONDS)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                    new io.reactivex.functions.Consumer<Long>() {
                                        @Override
                                        public void accept(Long completed) throws Exception {
                                            specialMessGuideView.setVisibility(View.GONE);
                                        }
                                    }));
            showCount = 0;
        } else {
            specialMessGuideView.setVisibility(View.GONE);
        }
        AppPreferences.putIntPref(requireContext(), "PROFILE_SEND_SPECIAL_MESS", showCount);
    }

    /**
     * On one's own profile, shows the VIP section with remaining days and theme decorations while
     * a subscription is active, or the upgrade section otherwise; other profiles are left as they
     * are.
     */
    private void updateVipState() {
        if (isOwnProfile) {
            if (currentUser.isSubscriptionActive()) {
                sectionVip.setVisibility(View.VISIBLE);
                locationText.setVisibility(View.GONE);
                sectionUpgrade.setVisibility(View.GONE);
                String txtSubscription;
                // Whole days left: e.g. 200000 s remaining gives 2. An expired time is clamped to
                // 0, which shows just the level name. The plural s is added when count > 1 and the
                // app is not in Vietnamese.
                int count = (int) ((currentUser.getSubscriptExpire() - System.currentTimeMillis() / 1000) / 86400);
                if (count < 0) {
                    count = 0;
                }

                String subs = AppConfig.getVipLevelName(currentUser.getMemberType());
                if (count > 0) {
                    String post = (count > 1 && !AppConfig.isVietnamese()) ? "s" : "";
                    txtSubscription = String.format(getString(R.string.golden_member_remain), subs, count, post);
                    subscriptionText.setText(txtSubscription);
                } else {
                    subscriptionText.setText(subs);
                }

                subscriptionText.setTextColor(AppConfig.getCurrentProfile().user.getFameColor(getContext()));

                // Member types 2000, 3000 and 4000 get their own star and decor drawables; any
                // other value keeps the current star images and uses profile_normal.
                int themeId = AppConfig.getCurrentProfile().user.getMemberType();
                int starThemeRes = 0;
                if (themeId == 2000) {
                    starThemeRes = R.drawable.subs_star_theme_3;
                } else if (themeId == 4000) {
                    starThemeRes = R.drawable.subs_star_theme_5;
                } else if (themeId == 3000) {
                    starThemeRes = R.drawable.subs_star_theme_1;
                }
                if (starThemeRes != 0) {
                    ((ImageView) rootView.findViewById(R.id.startLeft)).setImageResource(starThemeRes);
                    ((ImageView) rootView.findViewById(R.id.startRight)).setImageResource(starThemeRes);
                }

                View decorView = rootView.findViewById(R.id.profile_hv_decor);

                int id;
                if (themeId == 2000) {
                    id = R.drawable.profile_gold;
                } else if (themeId == 3000) {
                    id = R.drawable.profile_platinum;
                } else if (themeId == 4000) {
                    id = R.drawable.profile_diamond;
                } else {
                    id = R.drawable.profile_normal;
                }

                decorView.setBackgroundResource(id);

                rootView.findViewById(R.id.section_subscription_vip).setVisibility(View.VISIBLE);
            } else {
                sectionVip.setVisibility(View.GONE);
                locationText.setVisibility(View.GONE);
                sectionUpgrade.setVisibility(View.VISIBLE);
                // Stops the minute timer, together with every other subscription in disposables,
                // once there is no active subscription.
                disposables.clear();

                View decorView = rootView.findViewById(R.id.profile_hv_decor);
                int id = R.drawable.profile_normal;
                decorView.setBackgroundResource(id);
                rootView.findViewById(R.id.section_subscription_vip).setVisibility(View.GONE);
            }
        }
    }

    // Follow user
    private void followUser(String targetId) {
        // Called after onClick has already toggled the checkbox. Success posts follow events and
        // keeps the new state; failure or no network calls setFollowState with the negated state
        // to undo the toggle. In every case the progress spinner gives way to the checkbox again.
        if (NetworkUtils.isConnected(activity)) {

            UserProfile otherUser = new UserProfile();
            otherUser.setId(AppHelper.parseLongSafe(targetId));

            // Action code 2 here, 6 in unfollowUser; only a minimal profile carrying the target id
            // is sent.
            ServerApi2.userAction(activity, AppConfig.getCurrentProfile(), 2, otherUser,
                    new ServerApi2.ActionCallback2() {
                        @Override
                        public void onActionDone(SessionManager session, int responseCode, BaseModel object,
                                                 String errorMessage) {
                            if (errorMessage == null) {
                                // Two events with number 16 are posted, one without and one
                                // carrying the shown user; onEvent reloads only when this fragment
                                // shows the signed-in user.
                                EventBus.getDefault().post(new ValueHolder(16));
                                setFollowState(followCheckBox.isChecked());
                                EventBus.getDefault().post(new ValueHolder(16, currentUser));

                            } else {
                                ToastHelper.showErrorToast(activity, errorMessage);
                                setFollowState(!followCheckBox.isChecked());
                            }
                            followCheckBox.setVisibility(View.VISIBLE);
                            followProgress.setVisibility(View.GONE);
                        }
                    });
        } else {
            ToastHelper.showErrorToast(activity, activity.getResources().getString(R.string.internet_offline));
            setFollowState(!followCheckBox.isChecked());
            followCheckBox.setVisibility(View.VISIBLE);
            followProgress.setVisibility(View.GONE);
        }
    }

    // Unfollow user
    private void unfollowUser(String targetId) {
        // Same flow as followUser, with action code 6.
        if (NetworkUtils.isConnected(activity)) {

            UserProfile otherUser = new UserProfile();
            otherUser.setId(AppHelper.parseLongSafe(targetId));

            ServerApi2.userAction(activity, AppConfig.getCurrentProfile(), 6, otherUser,
                    new ServerApi2.ActionCallback2() {
                        @Override
                        public void onActionDone(SessionManager session, int responseCode, BaseModel object,
                                                 String errorMessage) {

                            if (errorMessage == null) {
                                EventBus.getDefault().post(new ValueHolder(16));
                                setFollowState(followCheckBox.isChecked());
                                EventBus.getDefault().post(new ValueHolder(16, currentUser));

                            } else {
                                ToastHelper.showErrorToast(activity, errorMessage);
                                setFollowState(!followCheckBox.isChecked());
                            }
                            followCheckBox.setVisibility(View.VISIBLE);
                            followProgress.setVisibility(View.GONE);
                        }
                    });
        } else {
            ToastHelper.showErrorToast(activity, activity.getResources().getString(R.string.internet_offline));
            setFollowState(!followCheckBox.isChecked());
            followCheckBox.setVisibility(View.VISIBLE);
            followProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Called from an upload callback. It moves to the UI thread, registers the uploaded URL with
     * the server, then shows the local file circle-cropped and keyed by the new avatarVersion, and
     * reloads the tabs. requireActivity throws if the fragment is detached by then.
     */
    final void updateAvatar(String url, String res) {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServerApi2.updateAvatar(AppConfig.getCurrentProfile(), url, new ServerApi2.DataCallback() {
                    @Override
                    public void onData(SessionManager session, int count, Object object, String message) {
                        if (message == null) {

                            final UserProfile user = session.user;
                            // The current drawable serves as placeholder, so the old avatar stays
                            // until the file decodes; thumbnail(0.1f) shows a tenth-size preview
                            // first.
                            com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(new File(res)).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()
                                    .placeholder(avatarImage.getAvatarImageView().getDrawable())
                                    .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(user.avatarVersion)))
                            )
                                    .thumbnail(0.1f).into(avatarImage.getAvatarImageView());

                            uploadProgress.setVisibility(View.GONE);

                            // The upload spinner is hidden on both outcomes of
                            // updateAvatar.
                            for (PageFragment fragment : tabFragments) {
                                fragment.load();
                            }

                        } else {
                            uploadProgress.setVisibility(View.GONE);
                            ToastHelper.showErrorToast(activity, message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the caption and shows the value the server returns in session.user.status.
     */
    private void updateCaption(final String caption) {
        ServerApi2.updateCaption(AppConfig.getCurrentProfile(), caption, new ServerApi2.DataCallback() {
            @Override
            public void onData(SessionManager session, int count, Object object, String message) {
                if (message == null) {
                    hideLoading();
                    captionText.setText(session.user.status);

                } else {
                    hideLoading();
                    ToastHelper.showErrorToast(activity, message);
                }
            }
        });
    }

    /**
     * Works like updateAvatar for the cover: on success the local file is shown center-cropped and
     * keyed by coverVersion; both outcomes hide the upload spinner.
     */
    final void updateCover(String url, String path) {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServerApi2.updateCover(AppConfig.getCurrentProfile(), url, new ServerApi2.DataCallback() {
                    @Override
                    public void onData(SessionManager session, int count, Object object, String message) {
                        if (message == null) {
                            final UserProfile user = session.user;
                            com.bumptech.glide.Glide.with(BaseApplication.getInstance()).load(new File(path)).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()
                                    .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(user.coverVersion)))
                            )
                                    .into(coverImage);

                            uploadProgress.setVisibility(View.GONE);
                        } else {
                            uploadProgress.setVisibility(View.GONE);
                            ToastHelper.showErrorToast(activity, message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes the file and re-encodes it as PNG; any failure, including an undecodable file whose
     * bitmap is null, returns an empty array.
     */
    final byte[] bitmapToBytes(String file) {
        byte[] byteArray = new byte[0];
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(file);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        } catch (Exception e) {
        }
        return byteArray;
    }

    /**
     * Shows the upload spinner and runs AvatarUploadTask on a new thread; the upload callbacks or
     * updateAvatar hide the spinner again.
     */
    private void uploadAvatar(String file) {
        uploadProgress.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new AvatarUploadTask(this, file));
        thread.start();
    }

    /**
     * Same as uploadAvatar, with CoverUploadTask.
     */
    private void uploadCover(String file) {
        uploadProgress.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new CoverUploadTask(this, file));
        thread.start();
    }

    /**
     * Fills the view with an 8 dp rounded gradient from bottom-left to top-right between the two
     * colors.
     */
    private void setGradientBackground(View view, int startColor, int endColor) {
        GradientDrawable mediaToolbarGradient = new GradientDrawable();
        mediaToolbarGradient.setCornerRadius(ViewUtils.dpToPx(8));
        mediaToolbarGradient.setOrientation(GradientDrawable.Orientation.BL_TR);
        mediaToolbarGradient.setColors(new int[]{
                startColor,
                endColor});
        view.setBackground(mediaToolbarGradient);
    }

    /**
     * Hit test in window coordinates with strict bounds: a view at (100, 200) sized 50x40 matches
     * only x in (100, 150) and y in (200, 240), so edges miss. Returns null for a null view.
     */
    private View findViewAt(View v, float x, float y) {
        if (v == null) {
            return null;
        }
        int[] location = new int[2];
        v.getLocationInWindow(location);

        float dx = x;
        float dy = y;

        Log.e("-", "dx = " + dx + ", dy = " + dy);
        Log.e("-", "positionOnScreen[0] = " + location[0] + ", positionOnScreen[1] = " + location[1]);
        Log.e("-", "view.getHeight() = " + v.getHeight() + ", view.getWidth() = " + v.getWidth());
        if (location[0] + v.getWidth() > dx && dx > location[0] && location[1] + v.getHeight() > dy && dy > location[1]) {
            return v;
        } else {
            return null;
        }
    }

    /**
     * Stretches the header while pulling down; only positive deltas act. The pull is damped by
     * 1.8, so delta 180 gives dif 100: ring progress 40, ring alpha 1.0, header and cover 50 px
     * taller, pager 50 px lower. Progress reaches 100 at delta 450, which shows the lighting view.
     */
    private void onDragging(float delta) {
        if (delta > 0) {
            Log.d("HomeFragmentProfile", "_onDragging: " + delta);

            //slow
            float dif = delta / 1.8f;
            // The ring is used only on one's own profile, and not while a reload spinner is
            // already showing.
            if (isOwnProfile && loadingProgress.getVisibility() == View.GONE) {
                progressIndicator.setVisibility(View.VISIBLE);
                progressIndicator.setProgress(Math.abs(0.4f * dif));
                progressIndicator.setAlpha(Math.abs(0.01f * dif));
                if (progressIndicator.getProgress() >= 100) {
                    lightingView.setVisibility(View.VISIBLE);
                } else {
                    lightingView.setVisibility(View.GONE);
                }
            }
            ViewGroup.LayoutParams lp = appBar.getLayoutParams();
            // The cast happens before the division, so dif 99.6 gives 99 / 2 = 49.
            lp.height = appBarHeight + (int) dif / 2;
            appBar.requestLayout();
            viewPager.setY(dif / 2.f);
            lp = coverImage.getLayoutParams();
            lp.height = coverHeight + (int) dif / 2;
            coverImage.setLayoutParams(lp);
            resizeCover(dif);
        }
    }

    /**
     * Runs when the pull is released. On one's own profile, a ring above 90 (delta over 405) swaps
     * the ring for the loading spinner and reloads the profile and the current tab 100 ms later.
     * Then the header, the cover or effect, and the pager animate back over 300 ms.
     */
    private void resetAppBar() {
        if (isOwnProfile) {
            if (progressIndicator.getProgress() > 90) {
                loadingProgress.setVisibility(View.VISIBLE);
                progressIndicator.setVisibility(View.GONE);
                progressIndicator.setProgress(0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        needsRefresh = true;
                        loadUserInfo(currentUser);
                        currentTabFragment.load();
                    }
                }, 100);
            } else {
                progressIndicator.setProgress(0);
            }
            lightingView.setVisibility(View.GONE);
        }
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // recover appbar and image
                int dh = (int) (appBar.getHeight() + (appBarHeight - appBar.getHeight()) * interpolatedTime);

                // Each frame starts from the current height, so the header closes the remaining
                // gap by interpolatedTime; e.g. 500 px now, 400 px target and t 0.5 give 450, and
                // t 1 lands exactly on appBarHeight.
                appBar.getLayoutParams().height = dh;
                appBar.requestLayout();

                if (hasLiveCover) {
                    int difY = coverImage.getHeight();
                    // At t 1 this is 0, so resizeCover returns the effect to coverHeight.
                    float dc = (int) (coverHeight + (1.f - interpolatedTime) * (effectView.getHeight() - coverHeight)) - coverHeight;

                    resizeCover(dc);
                    effectView.requestLayout();
                    AppHelper.log("----DIFFY :" + dc);

                } else {
                    // The static cover moves toward coverHeight the same way.
                    int dc = (int) (coverImage.getHeight() + (coverHeight - coverImage.getHeight()) * interpolatedTime);
                    coverImage.getLayoutParams().height = dc;
                    coverImage.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(300);
        appBar.startAnimation(a);

        // The pager slides back to Y 0 alongside the header.
        viewPager.animate().y(0).setDuration(300).start();
    }

    /**
     * Builds the three tabs, each given its index and the shared listeners, and starts on the
     * recorded tab at index 1.
     */
    private void setupTabs() {

        tabDuet = rootView.findViewById(R.id.tab_duet);
        tabRecorder = (TextView) rootView.findViewById(R.id.tab_recorder);
        tabUser = (TextView) rootView.findViewById(R.id.tab_user);
        //set on clicks
        tabDuet.setOnClickListener(this);
        tabRecorder.setOnClickListener(this);
        tabUser.setOnClickListener(this);

        //setup tabs
        PageFragment duetFragment = RecordedListFragment2.newInstance(currentUser, "duet");
        PageFragment recorderFragment = RecordedListFragment2.newInstance(currentUser, "recorded");
        PageFragment userFragment = RecordedListFragment.newInstance(currentUser);
        duetFragment.init(tabClickListener, 0, userTabListener, tabScrollListener);
        recorderFragment.init(tabClickListener, 1, userTabListener, tabScrollListener);
        userFragment.init(tabClickListener, 2, userTabListener, tabScrollListener);

        tabFragments.add(duetFragment);
        tabFragments.add(recorderFragment);
        tabFragments.add(userFragment);

        //init tabs
        tabLayout = rootView.findViewById(R.id.tabs);
        viewPager = rootView.findViewById(R.id.viewpager_profile);
        profileAdapter = new TabPagerAdapter(getActivity().getSupportFragmentManager(), tabFragments, activity);
        viewPager.setAdapter(profileAdapter);

        // The pager starts on index 1, so currentTabFragment, currentTabIndex and the page agree;
        // initViews colors tab 1 to match.
        currentTabFragment = tabFragments.get(1);
        currentTabIndex = 1;
        // A limit of 3 keeps all three tab fragments alive, so scrollTo can reach each one.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(1);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // On a page change the header is re-aligned to the new tab's own offset, e.g. 200
                // px when the collapse range is 350, and the other tabs are scrolled to match.
                updateTabColors(position);
                currentTabFragment = tabFragments.get(position);
                currentTabFragment.onShown();
                currentTabIndex = position;
                // The tab's getLayoutId() serves as its scroll offset here, as in onTabScrolled.
                scrollOffset = currentTabFragment.getLayoutId();
                if (scrollOffset <= appBarHeight - minAppBarHeight)
                    maxScroll = scrollOffset;
                else
                    maxScroll = appBarHeight - minAppBarHeight;

                if (maxScroll > appBarHeight - minAppBarHeight) {
                    maxScroll = appBarHeight - minAppBarHeight;
                    setAppBarPositionY(-maxScroll);
                } else {
                    setAppBarPositionY(-maxScroll);
                }

                for (PageFragment fragment : tabFragments) {
                    if (fragment != currentTabFragment) {
                        fragment.scrollTo(maxScroll);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Ownership is decided first because the null-profile case swaps in the signed-in user before
     * any view reads currentUser. Then the method measures, wires views in an order that matters
     * (offlineLayout before setOfflineState, tabs before collectTabViews) and starts the first
     * load.
     */
    private void initViews(View view) {
        if (currentUser != null && currentUser.getId() != AppConfig.getCurrentProfile().user.getId()) {
            isOwnProfile = false;
        } else {
            currentUser = AppConfig.getCurrentProfile().user;
            isOwnProfile = true;
        }

        // A back or a front camera counts.
        hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(display);

        coverHeight = (int) (display.widthPixels * 3 / 4.f);

        appBarHeight = (int) getResources().getDimension(R.dimen.height_app_bar);
        // updateAppBarHeight overwrites the value just read, adding the fame margin.
        updateAppBarHeight();
        // Smallest header height: 51 dp plus the action bar height; the header can slide up by
        // appBarHeight minus this.
        minAppBarHeight = (int) (ViewUtils.dpToPx(51) + getResources().getDimension(R.dimen.height_actionbar));
        appBar = view.findViewById(R.id.appbar);
        layoutView = view.findViewById(R.id.layout_view);
        parentActionBarView = view.findViewById(R.id.parent_actionbar_view);

        // rootView is the same view passed in from onCreateView.
        loadingProgress = rootView.findViewById(R.id.progress_loading);
        loadingProgress.setVisibility(View.GONE);
        progressIndicator = rootView.findViewById(R.id.progress_indicator);
        progressIndicator.setMax(100);
        int strokeWidth = ViewUtils.dpToPx(5);
        progressIndicator.setStrokeWidth(strokeWidth);
        progressIndicator.setVisibility(View.GONE);

        effectView = view.findViewById(R.id.profile_effect_view);
        includeBarNew = view.findViewById(R.id.include_bar_new);
        bgUserNameView = view.findViewById(R.id.bg_user_name_view);
        includeBarNew.setVisibility(View.VISIBLE);
        chatMeFrame = layoutView.findViewById(R.id.chat_me_frame); //chat button
        followLayout = (RelativeLayout) layoutView.findViewById(R.id.rlFollow); //follow button
        followCheckBox = layoutView.findViewById(R.id.cbFFollow); //follow button
        followText = layoutView.findViewById(R.id.tv_follow); //follow button
        followProgress = layoutView.findViewById(R.id.pbFLoading);

        imgBack = (ImageView) includeBarNew.findViewById(R.id.imgBack);
        imgBack.setVisibility(View.GONE);
        imgBack.setOnClickListener(this);
        imgEditAccount = (ImageView) includeBarNew.findViewById(R.id.imgEditAccount);
        imgEditAccount.setVisibility(View.GONE);
        imgEditAccount.setOnClickListener(this);

        btnProfileMore = (ImageView) includeBarNew.findViewById(R.id.btn_profile_more);
        btnProfileMore.setOnClickListener(this);
        tvTitle = (TextView) includeBarNew.findViewById(R.id.tvTitle);
        // Plain name until applyUserInfo adds any Vip suffix.
        setTitle(currentUser.username);

        // titleView is assigned only in onViewCreated, which runs after this, so on first creation
        // this call sets up only the own-profile chat badge; the call in onResume attaches the
        // title tap for other users.
        bindChatNotification(rootView);

        btnRefresh = view.findViewById(R.id.btRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                // Re-checks the network 1 s after the tap; setOfflineState also hides the loading
                // shown just before.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (NetworkUtils.isConnected(activity)) {
                            loadUserInfo(currentUser);
                        }
                        setOfflineState(!NetworkUtils.isConnected(activity));
                    }
                }, 1000);
            }
        });

        View decorView = rootView.findViewById(R.id.profile_hv_decor);
        int themeId = currentUser.getMemberType();
        int id = R.drawable.profile_normal;
        // Decor by member type while subscribed: 2000 gold, 3000 platinum, 4000 diamond; anything
        // else stays normal.
        if (currentUser.isSubscriptionActive()) {
            if (themeId == 2000) {
                id = R.drawable.profile_gold;
            } else if (themeId == 3000) {
                id = R.drawable.profile_platinum;
            } else if (themeId == 4000) {
                id = R.drawable.profile_diamond;
            }
        }
        decorView.setBackgroundResource(id);

        avatarImage = rootView.findViewById(R.id.avatar_lv);
        lightingView = rootView.findViewById(R.id.lighting);

        coverImage = rootView.findViewById(R.id.iv_zoom);
        // Cover and effect start at coverHeight, the size that resizeCover and resetAppBar return
        // to.
        ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
        layoutParams.height = coverHeight;
        coverImage.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams effectLayoutParams = effectView.getLayoutParams();
        effectLayoutParams.height = coverHeight;
        effectView.setLayoutParams(effectLayoutParams);

        // the progress ring surrounds the avatar frame plus the stroke on both sides
        int avatarWidth = avatarImage.getLayoutParams().width;
        int ringSize = (int) AvatarBinder.Companion.scaleToSize(avatarWidth) + strokeWidth * 2;
        layoutParams = progressIndicator.getLayoutParams();
        layoutParams.width = ringSize;
        layoutParams.height = ringSize;
        progressIndicator.setLayoutParams(layoutParams);

        uploadProgress = rootView.findViewById(R.id.pg_upload);

        swipeLayout = rootView.findViewById(R.id.profile_layout);
        swipeLayout.setEnabled(true);
        // Pulls on the swipe layout reach onDragging and resetAppBar through layoutPullListener.
        swipeLayout.setOnLayoutPullListener(layoutPullListener);

        swipeLayout.setProfileCollapPivotY(pivotListener);

        initChatNotifier();

        offlineLayout = view.findViewById(R.id.rlOffline);
        // offlineLayout has to be found above before setOfflineState can toggle it; the state is
        // set again right after, whichever branch ran.
        if (NetworkUtils.isConnected(activity)) {
            loadUserInfo(currentUser);
        } else {
            setOfflineState(true);
        }

        setOfflineState(!NetworkUtils.isConnected(activity));

        followerCount = (TextView) layoutView.findViewById(R.id.countFollower);
        followingCount = (TextView) layoutView.findViewById(R.id.countFollowing);
        topFanCount = layoutView.findViewById(R.id.countTopFan);
        if (isOwnProfile) {
            topFanCount.setVisibility(View.VISIBLE);
            layoutView.findViewById(R.id.grayView).setVisibility(View.VISIBLE);
        } else {
            topFanCount.setVisibility(View.GONE);
            layoutView.findViewById(R.id.grayView).setVisibility(View.GONE);
        }
        imgChangeCover = layoutView.findViewById(R.id.img_change_cover);
        factorExpText = layoutView.findViewById(R.id.tv_factor_exp);
        captionText = (TextView) layoutView.findViewById(R.id.tvCaption);

        userIdText = layoutView.findViewById(R.id.tv_userid);

        if (userIdText != null) {
            userIdText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyUserId();
                }
            });
        }
        // Header buttons by host: one's own profile in MainActivity shows edit only, one's own
        // profile elsewhere shows back and edit, and other profiles show back while the follow
        // section keeps its layout visibility.
        if (isOwnProfile && activity instanceof MainActivity) {
            imgBack.setVisibility(View.GONE);
            imgEditAccount.setVisibility(View.VISIBLE);
            followLayout.setVisibility(View.GONE);
        } else if (isOwnProfile && !(activity instanceof MainActivity)) {
            imgBack.setVisibility(View.VISIBLE);
            imgEditAccount.setVisibility(View.VISIBLE);
            followLayout.setVisibility(View.GONE);
        } else if (!isOwnProfile) {
            imgBack.setVisibility(View.VISIBLE);
            imgEditAccount.setVisibility(View.GONE);
        }

        btnUserAsset = view.findViewById(R.id.btn_user_asset);

        btnMyRoom = view.findViewById(R.id.btn_my_room);
        sectionFollow = view.findViewById(R.id.section_follow);
        sectionVip = view.findViewById(R.id.section_subscription_vip);
        subscriptionText = view.findViewById(R.id.tvSubscription);
        sectionUpgrade = view.findViewById(R.id.section_upgrade_golden_member);

        locationText = (TextView) view.findViewById(R.id.tv_location);
        if (isOwnProfile) {
            btnUserAsset.setVisibility(View.VISIBLE);
            sectionFollow.setVisibility(View.GONE);
        } else {
            btnUserAsset.setVisibility(View.GONE);
            sectionFollow.setVisibility(View.VISIBLE);
        }
        // The room button shows only when the LSTopCountry config flag is on.
        if (AppConfig.getConfigBool("LSTopCountry")) {
            btnMyRoom.setVisibility(View.VISIBLE);
        } else {
            btnMyRoom.setVisibility(View.GONE);
        }

        if (isOwnProfile) {
            view.findViewById(R.id.btn_send_special_mess_profile).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.btn_send_special_mess_profile).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.btn_send_special_mess_to_friend).setOnClickListener(this);

        specialMessGuideView = view.findViewById(R.id.view_guide_send_special_mess_profile);
        view.findViewById(R.id.btn_close_guide_send_special_mess).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                specialMessGuideView.setVisibility(View.GONE);
            }
        });

        // Shows or hides the fame frame before the first server load.
        updateFameFrame();

        ImageView specialMessIcon = view.findViewById(R.id.img_special_mess_icon);
        com.bumptech.glide.Glide.with(BaseApplication.getInstance()).asDrawable().load(R.drawable.player_button_special_message).into(specialMessIcon);

        // Tabs must exist before collectTabViews adds their labels to clickableViews.
        setupTabs();

        updateTabColors(1);

        //collect active tab views
        collectTabViews();
        // Tab labels stay unclickable until onTabScrolled sees the header fully collapsed.
        setTabsClickable(false);

        // One-shot flag: it is cleared before showing, so the postcard dialog opens once.
        if (AppConfig.getSessionConfig().readFlag("showSendPostcard")) {
            AppConfig.getSessionConfig().putBoolean(false, "showSendPostcard");
            showSendPostcard();
        }
    }

    /**
     * On one's own profile, shows the unread chat count badge and keeps it updated through a
     * conversation listener; on others, a title tap opens a conversation with the shown user. Does
     * nothing for a null view.
     */
    void bindChatNotification(View view) {
        if (view == null) return;

        if (isOwnProfile) {
            chatMeFrame.setVisibility(View.VISIBLE);
            final View chatNoti = view.findViewById(R.id.chat_me_noti);
            chatNoti.setVisibility(View.INVISIBLE);
            if (FirebaseChatService.isSignedIn() && FirebaseChatService.getInstance() != null) {
                int n = FirebaseChatService.getInstance().getChatRecents().unreadCount();
                if (n > 0) {
                    chatNoti.setVisibility(View.VISIBLE);
                    ((TextView) chatNoti.findViewById(R.id.chat_me_noti_text)).setText("" + n);
                }
            }
            // be notified of new messages.
            if (FirebaseChatService.getInstance() != null) {
                // Each call replaces the previous call's listener; onDestroy removes the last one.
                // The badge is only ever made visible here.
                FirebaseChatService.getInstance().removeConversationListener(chatNotiListener);
                FirebaseChatService.getInstance().addConversationListener(chatNotiListener = new FirebaseChatService.OnConversationsChangedListener() {
                    @Override
                    public void onConversationsChanged(HistoryRecord rec, RecentsList currentConversations) {
                        if (currentConversations != null) {
                            final int n = currentConversations.unreadCount();
                            if (n > 0) {
                                chatNoti.setVisibility(View.VISIBLE);
                                ((TextView) chatNoti.findViewById(R.id.chat_me_noti_text)).setText("" + n);
                            }
                        }
                    }
                });
            }
        } else if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseChatService.openConversation(currentUser, activity);
                }
            });
        }
    }

    /**
     * Shows the user's achievement in the fame frame, or hides the frame when there is none.
     */
    void updateFameFrame() {
        View fameView = rootView.findViewById(R.id.fameFrame);
        Achievement fame = currentUser.getFame();

        if (fame == null) {
            fameView.setVisibility(View.GONE);
            return;
        }
        fameView.setVisibility(View.VISIBLE);
        NotAchievedViewHolder.bindCell(fame, fameView, 24);
    }

    /**
     * Always hides loading; offline swaps the swipe content for the offline layout with its
     * refresh button.
     */
    void setOfflineState(boolean offline) {
        hideLoading();
        if (offline) {
            swipeLayout.setVisibility(View.GONE);
            offlineLayout.setVisibility(View.VISIBLE);
        } else {
            swipeLayout.setVisibility(View.VISIBLE);
            offlineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * On a CountingThread, resizes the uploaded avatar to 120x120 into a fixed thumb file and
     * uploads it against the current avatar URL; upload results and exceptions are ignored.
     */
    void saveAvatarThumb(final String filePath) {
        new CountingThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String saveTo = StoragePaths.appDir + "/avatar_me_thumb.jpg";
                    boolean resized = ImageResizer.resize(filePath, saveTo, 120, 120);
                    // The upload happens only when resize reports true.
                    if (resized) {
                        UploadHelper.uploadAvatarThumb(AppConfig.getCurrentProfile(), AppConfig.getCurrentProfile().user.getAvatar(), saveTo, new UploadListener() {
                            @Override
                            public void onError(int uploadId, String message) {

                            }

                            @Override
                            public void onProgress(int uploadId, long dataSize, long totalSize) {

                            }

                            @Override
                            public void onSuccess(int uploadId, String url) {


                            }
                        });
                    }
                } catch (Throwable e) {
                }
            }
        }).start();

    }

    /**
     * Applies calculateAppBarHeight to the appbar, whose layout params must be RelativeLayout
     * params, and stores it in appBarHeight so pull and scroll math use the new height.
     */
    void updateAppBarHeight() {
        int newH = calculateAppBarHeight(getContext(), currentUser);
        LinearLayout layout = rootView.findViewById(R.id.appbar);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.height = newH;
        layout.setLayoutParams(layoutParams);
        appBarHeight = newH;
    }

    /**
     * Own profile only: creates the floating banner on each call and resumes it; taps open the
     * banner's data through OpenDataBanner.
     */
    void setupFloatingButton() {
        FrameLayout frame = rootView.findViewById(R.id.frameFloatingButton);
        if (isOwnProfile) {
            frame.setVisibility(View.VISIBLE);
            floatingButtonHelper = BannerController.createAsync(2, frame, activity, new BannerController.Listener() {
                @Override
                public void onClick(SafeJsonObject json) {
                    OpenDataBanner.handleOpenData(json, new Handler(), activity);
                }
            });
            floatingButtonHelper.resume();
        } else {
            frame.setVisibility(View.GONE);
        }
    }

    /**
     * Applies edits: non-empty avatar or cover paths start their uploads, and only a non-empty
     * name, a non-null caption (an empty one included) and a non-empty birthday are set on a
     * partial profile sent to the server.
     */
    public void updateProfile(String avatarPath, String name, String caption, String coverPath, String birthdayPath, boolean showLocation) {
        showLoading();
        UserProfile otherUser = new UserProfile();

        if (!TextUtils.isEmpty(avatarPath)) {
            uploadAvatar(avatarPath);
        }
        if (!TextUtils.isEmpty(name)) {
            // The name is normalized before it is shown and sent.
            otherUser.username = AppUtils.normalizeVietnamese(name);
            if (AppConfig.getCurrentProfile().user.getExpLevel() > 0 && !hasLiveCover) {
                setTitle(otherUser.username + " [Vip " + AppConfig.getCurrentProfile().user.getExpLevel() + "]");
            } else {
                setTitle(otherUser.username);
            }
        }
        if (caption != null) {
            otherUser.status = caption;
            captionText.setText(otherUser.status);
        }
        if (!TextUtils.isEmpty(coverPath)) {
            uploadCover(coverPath);
        }
        if (!TextUtils.isEmpty(birthdayPath)) {
            otherUser.birthdayFull = birthdayPath;
        }

        ServerApi2.updateProfile(AppConfig.getCurrentProfile(), otherUser, new ServerApi2.DataCallback() {
            @Override
            public void onData(SessionManager session, int count, Object object, String message) {
                if (message == null) {
                    if (session.user.getExpLevel() > 0 && !hasLiveCover) {
                        setTitle(session.user.username + " [Vip " + session.user.getExpLevel() + "]");
                    } else {
                        setTitle(session.user.username);
                    }
                    captionText.setText(session.user.status);
                } else {
                    ToastHelper.showErrorToast(activity, message);
                }
                // Loading is hidden on both outcomes; the uploads report through their own
                // callbacks.
                hideLoading();
            }
        });

        // The location flag is sent only online, and only when showLocation differs from the
        // stored locationOff value.
        if (NetworkUtils.isConnected(BaseApplication.getInstance())) {
            if (showLocation != AppConfig.getCurrentProfile().user.location.locationOff) {
                ServerApi2.setHideLocation(requireActivity(), showLocation, new ServerApi2.ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object data) {

                    }

                    @Override
                    public void onError(int errorCode, String message) {

                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, after onCreateView has already run initViews, so only code reached after
        // this point may use disposables.
        disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    // Receive result for choose image
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 1 and 2 are the photo menu types passed by the launch runnables; other
        // codes and cancelled picks are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ImagePickerActivity.PickerResult r = new ImagePickerActivity.PickerResult(data);
            // The picker's result intent supplies the cropped file path handed to the upload.
            String imageCropPath = r.getCroppedImagePath();
            uploadAvatar(imageCropPath);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            ImagePickerActivity.PickerResult r = new ImagePickerActivity.PickerResult(data);
            String imageCropPath = r.getCroppedImagePath();
            uploadCover(imageCropPath);
        }
    }

    @Override
    public void onClick(View v) {
        // Hidden views are ignored, since tabClickListener hit-tests views without checking
        // visibility and forwards hits here.
        if (v.getVisibility() != View.VISIBLE)
            return;

        switch (v.getId()) {
            case R.id.avatar_lv:
                if (isOwnProfile) {
                    // Without camera permission the request is made first;
                    // onRequestPermissionsResult then opens the menu with code 2003 for avatar or
                    // 2004 for cover.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        showPhotoMenu(1);
                    } else {
                        requestCameraPermission(2003);
                    }
                }
                break;
            case R.id.img_change_cover:
                if (isOwnProfile) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        showPhotoMenu(2);
                    } else {
                        requestCameraPermission(2004);
                    }
                    break;
                }
                break;
            case R.id.tab_duet:
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.tab_recorder:
                viewPager.setCurrentItem(1, true);
                break;
            case R.id.tab_user:
                viewPager.setCurrentItem(2, true);

                break;
            case R.id.cbFFollow:
                followCheckBox.setVisibility(View.GONE);
                followProgress.setVisibility(View.VISIBLE);
                // The checkbox is toggled here, before the request; followUser or unfollowUser
                // undo it on failure.
                followCheckBox.setChecked(!followCheckBox.isChecked());
                if (followCheckBox.isChecked()) {
                    followUser(String.valueOf(currentUser.getId()));
                } else {
                    unfollowUser(String.valueOf(currentUser.getId()));
                }
                break;
            case R.id.countFollower:
                // Follower and following lists open only on one's own profile: as a page appended
                // to tabsAdapter when present, or as an activity with index 0 or 1.
                if (currentUser.getId() == AppConfig.getCurrentProfile().user.getId()) {
                    if (tabsAdapter != null) {
                        FriendFinderFragment ff = new FriendFinderFragment();
                        ff.configure(102, new AccountsCallback() {
                            @Override
                            public void onAccountsLoaded(Vector<UserProfile> accounts) {
                                ActivityFragmentCarrier.openUserProfile(activity, accounts.firstElement());
                            }
                        });
                        tabsAdapter.addFragment(ff);
                        fragmentSwitcher.setCurrentItem(tabsAdapter.getCount() - 1);
                    } else {
                        ActivityListFriends.start(activity, 0);
                    }
                }
                break;
            case R.id.countFollowing:
                if (currentUser.getId() == AppConfig.getCurrentProfile().user.getId()) {
                    if (tabsAdapter != null) {
                        FriendFinderFragment ff = new FriendFinderFragment();
                        ff.configure(100, new AccountsCallback() {
                            @Override
                            public void onAccountsLoaded(Vector<UserProfile> accounts) {
                                ActivityFragmentCarrier.openUserProfile(activity, accounts.firstElement());
                            }
                        });
                        tabsAdapter.addFragment(ff);
                        fragmentSwitcher.setCurrentItem(tabsAdapter.getCount() - 1);
                    } else {
                        ActivityListFriends.start(activity, 1);
                    }
                }
                break;
            case R.id.countTopFan:
                Intent intent = new Intent(activity, GiftHistoryActivity.class);
                intent.putExtra("activityType", 1);
                startActivity(intent);
                break;
            case R.id.chat_me_frame:
                if (isOwnProfile) {
                    ActivityRecents.start(AppConfig.getCurrentProfile().user, activity);

                } else {
                    FirebaseChatService.openConversation(currentUser, activity);
                }
                break;
            case R.id.imgBack:
                // Inside MainActivity, back goes through its back handling; other host activities
                // are finished.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).onBackPressed();
                } else {
                    activity.finish();
                }
                break;
            case R.id.btn_profile_more:
                showMoreMenu();
                break;
            case R.id.imgEditAccount:
                if (tabsAdapter != null) {
                    MoreFragment moreFragmnet = new MoreFragment();
                    tabsAdapter.addFragment(moreFragmnet);

                    fragmentSwitcher.setCurrentItem(tabsAdapter.getCount() - 1);
                } else {
                    ActivityFragmentCarrier.openFragment(activity, new MoreFragment());
                }

                break;
            case R.id.tvCaption:
                if (isOwnProfile) {
                    showCaptionDialog(AppConfig.getCurrentProfile().user.status);
                }
                break;
            case R.id.section_upgrade_golden_member:
            case R.id.section_subscription_vip:
                ActivityDangkyHoivien.openRegistration(activity);
                break;
            case R.id.btn_user_asset:
                startActivity(new Intent(activity, UserAssetActivity.class));
                break;
            case R.id.btn_my_room:
                // One's own profile opens the room page; for others the user's room is joined when
                // it has a positive id, otherwise a message says there is no room.
                if(isOwnProfile){
                    startActivity(new Intent(activity, MyRoomPageActivity.class));
                } else {
                    if(currentUser.myRoom != null && currentUser.myRoom.getId() > 0){
                        joinRoomById(currentUser.myRoom);
                    } else {
                        showSuccessMessage(getString(R.string.user_has_no_room));
                    }
                }
                break;
            case R.id.btn_send_special_mess_to_friend:
                showSendPostcard();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.log("HomeFragmentProfile onCreate");

        // EventBus rejects a second registration of the same subscriber, so it is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once, inflated without a parent; later calls return the same rootView,
        // so initViews and the first needsRefresh run only on first creation.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_profile, null);
            initViews(rootView);
            needsRefresh = true;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        AppHelper.log("HomeFragmentProfile destroy");

        // Unregisters events, drops the chat listener and suspends the avatar; any exception is
        // swallowed so super.onDestroy still runs.
        try {
            EventBus.getDefault().unregister(this);
            if (FirebaseChatService.getInstance() != null)
                FirebaseChatService.getInstance().removeConversationListener(chatNotiListener);
            avatarImage.suspend();
        } catch (Throwable ex) {

        }
        super.onDestroy();

    }

    @Subscribe
    public void onEvent(ValueHolder holder) {
        // 16 and 28 reload the signed-in user when this fragment shows them. 1 carries a removed
        // Record: each recorded-list tab drops it, and one that reports 1 resets the header to the
        // top and reloads; other tab types reload.
        switch (holder.number) {
            case 16:
            case 28:
                LogUtils.debugLog(TAG, "OnFollowUserEvent");
                if (currentUser.getId() == AppConfig.getCurrentProfile().user.getId()) {
                    needsRefresh = true;
                    loadUserInfo(AppConfig.getCurrentProfile().user);
                }
                break;
            case 1:
                Record record = (Record) holder.value;
                for (PageFragment f : tabFragments) {
                    if (f instanceof RecordedListFragment2) {
                        // removeVideo is told whether this tab is the current one.
                        int n = ((RecordedListFragment2) f).removeVideo(record, currentTabFragment == f);
                        if (n == 1) {
                            appBarPositionY = 0;
                            setAppBarPositionY(0);
                            f.load();
                        }
                    } else {
                        f.load();
                    }
                }

                break;

            default:
                break;
        }

    }

    /**
     * Pauses the banner, disposes every Rx subscription, stops user-state listening when
     * chatNotiRef was set, and clears needsRefresh so in-flight profile loads are ignored; errors
     * are swallowed.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            AppHelper.log("HomeFragmentProfile pause");
            if (floatingButtonHelper != null) {
                floatingButtonHelper.pause();
            }

            disposables.clear();

            if (chatNotiRef != null && FirebaseChatService.getInstance() != null) {
                FirebaseChatService.getInstance().listenUserState(requireActivity(), false, 0, null);
                chatNotiRef = null;
            }

            needsRefresh = false;
            paused = true;
        } catch (Throwable e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Opens the avatar (2003) or cover (2004) menu only when the single camera permission was
        // granted; a denial does nothing.
        if (requestCode == 2003) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPhotoMenu(1);
            }
        } else if (requestCode == 2004) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPhotoMenu(2);
            }
        }
    }

    /**
     * setupFloatingButton reads isOwnProfile as it was before the check below. Each resume
     * recomputes ownership by id, reloads the profile with needsRefresh set, rebinds the chat
     * badge, and for other users advances the send guide counter.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppHelper.log("HomeFragmentProfile resume");

        if (isOwnProfile) {
            setupFloatingButton();
        }

        // A matching id swaps in the session's profile object, so edits made elsewhere show up.
        if (currentUser.getId() == AppConfig.getCurrentProfile().user.getId()) {
            currentUser = AppConfig.getCurrentProfile().user;
            isOwnProfile = true;
        } else {
            isOwnProfile = false;
        }

        needsRefresh = true;
        // By now onViewCreated has set titleView, so the bind below can attach the title tap for
        // other users.
        loadUserInfo(currentUser);
        initChatNotifier();
        bindChatNotification(rootView);
        if (!isOwnProfile) {
            updateSpecialMessGuide();
        }
        paused = false;
        avatarImage.scheduleRetry(); //resume stroke anim if possible
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Title view used by bindChatNotification's tap handler on other users' profiles.
        titleView = rootView.findViewById(R.id.include_bar_new).findViewById(R.id.tvTitle);



        updateAppBarHeight();

    }


    void initChatNotifier() {
        FirebaseChatService.getInstance();
    }

    /**
     * Handles a tab's scroll report. Only the current tab's deltas change scrollOffset. The header
     * then moves up by min(scrollOffset, appBarHeight - minAppBarHeight); e.g. with range 350,
     * offset 200 moves it 200 px and keeps tabs unclickable, while offset 500 moves it 350 px and
     * makes tabs clickable. Other tabs scroll to match.
     */
    void onTabScrolled(int yDistance, int tabIndex) {
        if (tabIndex == currentTabIndex) {
            scrollOffset += yDistance;
            // Reads as (A && B) || C under Java precedence: the offset snaps to the tab's
            // getLayoutId() when that is 0, or when the offset is below both appBarHeight and that
            // value.
            if (scrollOffset < appBarHeight && scrollOffset < currentTabFragment.getLayoutId() || currentTabFragment.getLayoutId() == 0) {
                scrollOffset = currentTabFragment.getLayoutId();
            }
        }
        if (scrollOffset <= appBarHeight - minAppBarHeight) {
            maxScroll = scrollOffset;
        } else {
            maxScroll = appBarHeight - minAppBarHeight;
        }

        if (maxScroll >= appBarHeight - minAppBarHeight) {
            maxScroll = appBarHeight - minAppBarHeight;
            setAppBarPositionY(-maxScroll);
            setTabsClickable(true);
        } else {
            setAppBarPositionY(-maxScroll);
            setTabsClickable(false);
        }
        for (PageFragment f : tabFragments) {
            if (f != currentTabFragment) {
                f.scrollTo(maxScroll);
            }
        }
    }

    /**
     * The pull distance from the swipe layout stretches the header; release animates it back.
     */
    private ThucSwipeLayout.OnLayoutPullListener layoutPullListener = new ThucSwipeLayout.OnLayoutPullListener() {
        @Override
        public void onPull(float distance) {
            onDragging(distance);
        }

        @Override
        public void onRelease() {
            resetAppBar();
        }
    };

    private ThucSwipeLayout.OnPivotChangeListener pivotListener = new ThucSwipeLayout.OnPivotChangeListener() {
        @Override
        public void onPivotChanged(float yRatio) {
        }
    };
    /**
     * Receives scroll reports and taps from the tab lists.
     */
    private PositionListener tabClickListener = new PositionListener() {
        @Override
        public void onPositionChanged(int yDistance, int position) {
            onTabScrolled(yDistance, position);
        }

        @Override
        public void onOffsetChanged(float offsetX, float dy) {
            // Touch point in window coordinates; the first clickableViews entry that contains it
            // gets onClick as if tapped directly.
            Log.d(TAG, "onClick: px = " + offsetX + " | py = " + dy);
            View touchedView;
            for (View v : clickableViews) {
                touchedView = findViewAt(v, offsetX, dy);
                if (touchedView != null) {
                    onClick(touchedView);
                    break;
                }
            }
        }
    };

    /**
     * Passes a page's value to swipeLayout.pull only while the header is not scrolled; a reset
     * animates the header back.
     */
    private PageListener tabScrollListener = new PageListener() {
        @Override
        public void onPageSelected(int position) {
            if (scrollOffset > 0)
                return;
            swipeLayout.pull(position);
        }

        @Override
        public void onPageReset() {
            resetAppBar();
        }
    };

    /**
     * Tapping a user name opens that profile unless it is the signed-in user's own.
     */
    private UserNameSpans.UserSelectListener userTabListener = new UserNameSpans.UserSelectListener() {
        @Override
        public void onUserClick(UserProfile user) {
            if (user.getId() != AppConfig.getCurrentProfile().user.getId()) {
                ActivityFragmentCarrier.openUserProfile(activity, user);
            }
        }
    };

    /**
     * Copies the shown user's numeric id to the clipboard as plain text labelled UserID.
     */
    void copyUserId() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("UserID", "" + currentUser.getId());
        clipboard.setPrimaryClip(clip);
        ToastHelper.showSuccessToast(activity, getString(R.string.copied_userid));

    }

    /**
     * Opens the report screen for the shown user through openFragment.
     */
    void openReport() {
        ReportUserFragment fr = ReportUserFragment.newInstance(currentUser);
        openFragment(fr, true);
    }
}
