/*
 * Shows a timed, animated notification banner inside a given FrameLayout and turns JSON "open
 * data" into navigation to profiles, records, live rooms, events, chats, assets, songs, sharing,
 * web pages or an external browser. show fills the banner from JSON, slides it in and posts a
 * delayed hide on the instance Handler. Tapping the banner hides it, reports to the ResultCallback
 * and passes the same JSON to handleOpenData. handleOpenData either builds a Banner and posts
 * dispatchOpenTarget to a handler, or routes string open types by substrings of the url. Many
 * targets first fetch data from the server and then, in the callback, open a screen or show the
 * error as a toast.
 */
package app.banner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.assets.dorvotor.DorvoTorActivity;
import com.tortefen.mykara.assets.user.UserAssetActivity;
import com.tortefen.mykara.chat.ActivityChatConversation;
import com.tortefen.mykara.eventroom.EventRoomActivity;
import com.tortefen.mykara.eventroom_newstyle.ActivityEventWeb;
import com.tortefen.mykara.fragment.WebViewFragment;
import com.tortefen.mykara.hoivien.ActivityDangkyHoivien;
import com.tortefen.mykara.more.HelpInteractionActivity;
import com.tortefen.mykara.notifications.ActivityEventDetail;
import com.tortefen.mykara.profile.useractivities.UserProfileActivity;
import com.tortefen.mykara.recorder.PlayerActivity;
import com.tortefen.mykara.recorder.headset.CheckMicroActivity;
import com.tortefen.mykara.utils.ActivityFragmentCarrier;

import app.callbacks.ResultCallback;
import app.callbacks.StatusCallback;
import app.chat.HistoryRecord;
import app.dialog2.ShareMenuHelper;
import app.event.ValueHolder;
import app.json.RoomEntryManager;
import app.json.SafeJsonObject;
import app.model2.ApiPaths;
import app.model2.Banner;
import app.model2.BaseModel;
import app.model2.Event;
import app.model2.Record;
import app.model2.RewardConfig;
import app.model2.Room;
import app.model2.ServerApi;
import app.model2.ServerApi2;
import app.model2.Song;
import app.model2.UserProfile;
import v9.AppConfig;
import app.util.ToastHelper;
import app.util2.AppHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * The Handler is created on the constructing thread's looper, so the delayed auto-hide and the
 * click-triggered banner targets run on that thread.
 */
public class OpenDataBanner {
    Activity activity;
    FrameLayout bannerView;
    /**
     * True from show until hide; it guards both methods, so a repeated show or hide is a no-op.
     */
    boolean shown = false;
    /**
     * A value of 1 selects the right-side slide animations; any other value selects the top ones.
     */
    int direction;
    Handler handler;
    /**
     * Receives code 1 on every real hide, and code 0 with the banner JSON when the banner is
     * tapped.
     */
    ResultCallback listener;
    /**
     * The currently scheduled auto-hide; show cancels the previous one before posting a new one.
     */
    Runnable pendingHide;

    public OpenDataBanner(FrameLayout bannerView, int direction, Activity activity) {
        this.activity = activity;
        this.bannerView = bannerView;
        this.direction = direction;
        // Starts invisible rather than gone, so the view keeps its layout size; slideIn makes it
        // visible.
        bannerView.setVisibility(View.INVISIBLE);
        this.handler = new Handler();
    }

    /**
     * Dispatches in one of two ways. If opentype parses to a positive number, or type is 2, 4 or
     * 5, the JSON becomes a Banner and dispatchOpenTarget runs later on the handler. Otherwise url
     * and opentype must both be non-empty, and opentype "inapp", "nav", "nonav" or "safari" (any
     * case) picks the branch; any other value does nothing. For example, opentype "4" is
     * dispatched as banner open type 4, the live-room target. String types reach the later
     * branches only when parseIntSafe yields zero or less for them and type is not 2, 4 or 5.
     */
    public static void handleOpenData(SafeJsonObject jsonObject, Handler handler, Activity activity) {
        AppHelper.logError("handleOpenData: " + jsonObject.toJsonText());
        int type = jsonObject.readInt("type");
        String openType = jsonObject.readString("opentype");
        int opt = AppHelper.parseIntSafe(openType);

        // a numeric open type (or one of these types) is handled like a banner target
        if(opt > 0 || type == 2 || type == 4 || type == 5) {
            Banner b = new Banner();
            // Here opentype is read again as an int for the Banner; the string form was only used
            // for the check above.
            b.setOpenType(jsonObject.readInt("opentype"));
            b.setHeightType(jsonObject.readInt("height_type"));
            b.setOpenObject(jsonObject.readText("openobject"));
            b.setName(jsonObject.readText("title"));
            // The whole opendata object is kept on the banner so that open type 8 can read its ID
            // and title.
            b.putSafe(jsonObject, "opendata");

            // A non-empty url replaces openobject as the banner's target, so the web types 8 and
            // 100 load that url.
            if(jsonObject.hasValue("url") && !AppHelper.isEmptyOrNull(jsonObject.readText("url"))) {
                b.setOpenObject(jsonObject.readText("url"));
            }

            // Posting defers the dispatch to the handler's thread. The catch keeps a failing
            // target from reaching the looper as an uncaught throwable.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        dispatchOpenTarget(b, activity);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });


            return;
        }

        // The url serves both as the selector for inapp subtypes and as the page for the web
        // branches.
        String url = jsonObject.readString("url");
        if(AppHelper.isEmptyOrNull(url)) {
            return;
        }

        if(AppHelper.isEmptyOrNull(openType)) {
            return;
        }

        // Each inapp subtype is matched by a substring of url, and the first match wins. A url
        // containing both "openchat" and "openevent" therefore opens the chat.
        if (openType.compareToIgnoreCase("inapp") == 0) {
            // Every inapp subtype takes its id or text from openobject, so nothing opens without
            // it.
            if(!jsonObject.hasValue("openobject")) {
                return;
            }

             if (url.contains("userprofile")) {
                long userId = jsonObject.readLong("openobject");
                UserProfile item = new UserProfile();
                item.setId(userId);
                // The callback posts back to the handler, which then opens the profile or shows
                // the error as a toast.
                ServerApi2.refreshUserInfo(activity, item, new UserProfileOpenCallback(handler, activity, item));
                return;
            }

            if (url.contains("playrecord")) {
                int userId = jsonObject.readInt("openobject");
                Record performance = new Record();
                performance.setId(userId);
                // The player receives the record returned by the fetch, not this id-only one.
                ServerApi2.requestRecord(activity, performance, new ServerApi2.ItemCallback() {
                    @Override
                    public void onItem(Record item, String error) {
                        if (error != null) {
                            ToastHelper.showSuccessToast(activity, error);
                            return;
                        }
                        PlayerActivity.startWithRecord(activity, item, null);
                    }
                });
                return;
            }

            if (url.contains("openliveroom")) {
                int roomId = jsonObject.readInt("openobject");
                Room room = new Room();
                room.setId(roomId);

                // A room id of zero or less opens nothing.
                if(room.getId() > 0) {
                    // Inside a live room, the target room is posted on the EventBus instead of
                    // being joined directly, so the switch is left to whoever listens for that
                    // value.
                    if(AppConfig.isInLiveRoom()) {
                        EventBus.getDefault().post(new ValueHolder(117, room));
                    }
                    else {
                        RoomEntryManager.getInstance().joinRoom(room, activity, null);
                    }
                }

                return;
            }

            if (url.contains("openasset")) {
                // openobject is read as the tab index and passed to the assets screen under
                // "default_tab".
                int tab = jsonObject.readInt("openobject");
                Intent intent = new Intent(activity, UserAssetActivity.class);
                intent.putExtra("default_tab", tab);
                activity.startActivity(intent);
                return;
            }

            if (url.contains("openchat")) {
                long friendId = jsonObject.readLong("openobject");
                UserProfile friend = new UserProfile();
                friend.setId(friendId);
                ServerApi2.refreshUserInfo(activity, friend, new ServerApi2.ItemListCallback3() {
                    @Override
                    public void onItemList(BaseModel item, String error) {
                        if (error != null) {
                            ToastHelper.showSuccessToast(activity, error);
                            return;
                        }

                        // The chat is keyed by the id read from openobject; the refreshed item
                        // passed to this callback is not used.
                        HistoryRecord rr = new HistoryRecord();
                        rr.peerId = friend.getId();
                        rr.kind = 0;

                        ActivityChatConversation.tryOpenConversation(rr, activity, false);
                    }
                });

                return;
            }

            if (url.contains("openevent")) {
                long eventId = jsonObject.readInt("openobject");
                Event event = new Event();
                event.setId(eventId);
                ServerApi2.loadEventDetail(activity, event, new ServerApi2.EventCallback3() {
                    @Override
                    public void onEvent(Event event, int conditionFailReason, String error) {
                        if (error != null) {
                            ToastHelper.showSuccessToast(activity, error);
                            return;
                        }
                        if (event != null) {

                            if (event.isNewStyle()) {
                                // A new-style event opens the web event screen, titled by the JSON
                                // title or, without one, by the upper-cased event string.
                                ActivityEventWeb.launch(jsonObject.hasValue("title") ? jsonObject.readString("title") : activity.getString(R.string.event).toUpperCase(), event, 0, activity);
                            } else if (event.type7 == 3 || event.type7 == 1) {
                                EventRoomActivity.Companion.openEvent(activity, event, false);
                            } else {
                                ActivityEventDetail.start(event, false, activity);
                            }
                        }

                    }
                });
                return;
            }

            if (url.contains("recordsong")) {
                long songId = jsonObject.readInt("openobject");
                Song song = new Song();
                song.setId(songId);
                ServerApi2.loadSong(activity, song, new ServerApi2.ItemListCallback3() {
                    @Override
                    public void onItemList(BaseModel item, String error) {
                        if (error != null) {
                            ToastHelper.showSuccessToast(activity, error);
                            return;
                        }

                        // A blank Record wrapping the song, with no recording url or selfie data,
                        // prepares a fresh recording of that song.
                        Record p = new Record();
                        p.url = null;
                        p.song = song;
                        p.selfieUrl = null;
                        p.selfieThumbnail = null;
                        p.selfieStart = 0;

                        CheckMicroActivity.launchPrepare(p, activity);
                    }
                });
                return;
            }

            if (url.contains("sharestring")) {
                // Shares the openobject text; the reported share status is ignored.
                ShareMenuHelper.shareText(jsonObject.readString("openobject"), activity, new StatusCallback() {
                    @Override
                    public void onStatus(int status, String text) {

                    }
                });
            }
        }
        else if (openType.compareToIgnoreCase("nav") == 0) {
            // Both nav and nonav open the same in-app help screen with the url.
            HelpInteractionActivity.launch(activity, null, activity.getString(R.string.notification), url);
        }

        else if(openType.compareToIgnoreCase("nonav") == 0) {
            HelpInteractionActivity.launch(activity, null, activity.getString(R.string.notification), url);
        }
        else if (openType.compareToIgnoreCase("safari") == 0) {
            // The url is handed to whichever app handles ACTION_VIEW for it.
            Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            activity.startActivity(i);
        }
    }

    /**
     * Holds the dialog built by showRoomOrEventDialog until its view detaches. It is static so the
     * button handlers, created before the dialog exists, can reach it at click time.
     */
    static AlertDialog roomDialog;
    /**
     * Maps a banner's open type to a target: 1 registration, 2 event, 3 profile, 4 live room, 5
     * playing a fetched record, 6 the CheckMicroActivity preparation for a fetched record, 7 a
     * present asset, and 8 or 100 a web page. Any other open type does nothing. Types 2 to 7 take
     * their id from getOpenObjectId; the web types use getOpenObject as a url.
     */
    public static void dispatchOpenTarget(Banner banner, Activity activity) {
        if (banner.getOpenType() == 1) {
            ActivityDangkyHoivien.openRegistration(activity);
        } else if (banner.getOpenType() == 2) {
            final Event event = new Event();
            event.setId(banner.getOpenObjectId());
            ServerApi2.loadEventDetail(activity, event, new ServerApi2.EventCallback3() {
                @Override
                public void onEvent(Event eventDetail, int conditionFailReason, String error) {
                    if (error != null) {
                        ToastHelper.showSuccessToast(activity, error);
                        return;
                    }
                    // A new-style final-round event with a room is handled by location. If already
                    // in that room, the event detail opens. If in another live room, the room is
                    // checked and handed over through the EventBus. If not in any room, the user
                    // chooses between the room and the event.
                    if (eventDetail.isNewStyle()) {
                        if(eventDetail.isFinalRound() && eventDetail.getRoomId() > 0) {
                            if(AppConfig.isInLiveRoom()) {
                                if(AppConfig.getLiveRoomController().getRoom().getId() == eventDetail.getRoomId()) {
                                    ActivityEventDetail.start(eventDetail, false, activity);
                                }
                                else {
                                    Room room = new Room();
                                    room.setId(eventDetail.getRoomId());
                                    ServerApi.loadRoomDetail(activity, room, new ServerApi.ObjectCallback() {
                                        @Override
                                        public void onSuccess(int code, Object object) {
                                            // Only an active-state response switches rooms; any
                                            // other code shows the returned object as a toast when
                                            // it is a String.
                                            if(code == ApiPaths.stateActive) {
                                                EventBus.getDefault().post(new ValueHolder(117, room));
                                            }
                                            else {
                                                if(object instanceof String) {
                                                    ToastHelper.showSuccessToast(activity, (String)object);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(int code, String message) {
                                            ToastHelper.showSuccessToast(activity, message);
                                        }
                                    });



                                }
                            }
                            else {
                                showRoomOrEventDialog(eventDetail, activity);
                            }
                            return;
                        }

                        // Other new-style events, including final rounds whose room id is zero or
                        // less, open the event detail.
                        ActivityEventDetail.start(eventDetail, false, activity);
                        return;
                    }
                    if(eventDetail.type7 == 3 || eventDetail.type7 == 1) {
                        EventRoomActivity.Companion.openEvent(activity, eventDetail, false);
                    }
                    else {
                        ActivityEventDetail.start(eventDetail, false, activity);
                    }


                }
            });
        } else if (banner.getOpenType() == 3) {
            UserProfile friend = new UserProfile();
            friend.setId(banner.getOpenObjectId());
            UserProfileActivity.launch(activity, friend);
        } else if (banner.getOpenType() == 4) {
            Room room = new Room();
            room.setId(banner.getOpenObjectId());

            if(room.getId() > 0) {
                if(AppConfig.isInLiveRoom()) {
                    EventBus.getDefault().post(new ValueHolder(117, room));
                }
                else {
                    RoomEntryManager.getInstance().joinRoom(room, activity, null);
                }
            }
        } else if (banner.getOpenType() == 5) {
            Record performance = new Record();
            performance.setId(banner.getOpenObjectId());

            ServerApi2.requestRecord(activity, performance, new ServerApi2.ItemCallback() {
                @Override
                public void onItem(Record item, String error) {
                    if (error != null) {
                        ToastHelper.showSuccessToast(activity, error);
                        return;
                    }

                    PlayerActivity.startWithRecord(activity, item, null);
                }
            });
        }
        else if (banner.getOpenType() == 6) {
            Record performance = new Record();
            // Performs the same fetch as type 5, but the fetched record goes to the
            // microphone-check preparation instead of the player.
            performance.setId(banner.getOpenObjectId());

            ServerApi2.requestRecord(activity, performance, new ServerApi2.ItemCallback() {
                @Override
                public void onItem(Record item, String error) {
                    if (error != null) {
                        ToastHelper.showSuccessToast(activity, error);
                        return;
                    }

                    CheckMicroActivity.launchPrepare(item, activity);
                }
            });
        }

        else if(banner.getOpenType() == 7) {
            // On a BaseActivity host the progress dialog is handled around the request, and both
            // callbacks dismiss it before doing anything else.
            if(activity instanceof BaseActivity) {
                BaseActivity ba = (BaseActivity)activity;
                ba.releaseProgressDialog();
            }

            // The open object id is cast to int for the present request.
            ServerApi2.fetchPresentAsset((int)banner.getOpenObjectId(), activity, new ServerApi2.ResultCallback() {
                @Override
                public void onSuccess(int code, Object object) {
                    if(activity instanceof BaseActivity) {
                        BaseActivity ba = (BaseActivity)activity;
                        ba.dismissProgressDialog();
                    }

                    // Only an active-state response carrying a RewardConfig opens the screen; any
                    // other successful response does nothing.
                    if(code == ApiPaths.stateActive) {
                        if(object != null && object instanceof RewardConfig) {
                            RewardConfig present = (RewardConfig)object;
                            // The present is passed through a static setter before the activity
                            // starts, so it must be set first.
                            DorvoTorActivity.Companion.setDonation(present);
                            Intent intent = new Intent(activity, DorvoTorActivity.class);
                            activity.startActivity(intent);
                        }
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if(activity instanceof BaseActivity) {
                        BaseActivity ba = (BaseActivity)activity;
                        ba.dismissProgressDialog();
                    }
                    ToastHelper.showSuccessToast(activity, message);
                }
            });
        }

        else if (banner.getOpenType() == 8) {
            AppHelper.logError(banner.toJsonText());
            String url = AppConfig.appendAuthParams(banner.getOpenObject());
            String title = activity.getString(R.string.notification);

            if (banner.hasValue("opendata")) {
                SafeJsonObject jj = (SafeJsonObject) banner.readValue("opendata");
                // Example: with opendata ID 42, "&e_id=42" is appended after the auth parameters.
                // If opendata has a title, it replaces the default title.
                url = String.format("%s&e_id=%d", url, jj.readInt("ID"));
                if (jj.hasValue("title")) {
                    title = jj.readString("title");
                }
            }
            else if (banner.getId() > 0) {
                // Without opendata, a positive banner id is appended the same way, and the banner
                // name becomes the title.
                url = String.format("%s&e_id=%d", url, banner.getId());
                title = banner.getName();
            }

            AppHelper.logError("floating url: "+ url);

            // The page is shown as a WebViewFragment hosted by ActivityFragmentCarrier, not in an
            // external browser.
            ActivityFragmentCarrier.showFragment(activity, WebViewFragment.newInstanceWithTitle(url, title));
        }
        else if (banner.getOpenType() == 100) {
            String url = AppConfig.appendAuthParams(banner.getOpenObject());
            String title = banner.getName();

            // A missing or empty banner name falls back to the notification string.
            if (title == null || title.length() == 0) {
                title = activity.getString(R.string.notification);
            }
            ActivityFragmentCarrier.showFragment(activity, WebViewFragment.newInstanceWithTitle(url, title));
        }
    }

    /**
     * Shows a three-button dialog: visit the event's room, open the event detail, or cancel. Each
     * button first dismisses the dialog through the static roomDialog.
     */
    static void showRoomOrEventDialog(Event event, Activity activity) {
        View dview = LayoutInflater.from(activity).inflate(R.layout.dialog_room_or_event, null);
        dview.findViewById(R.id.btnVisitRoom).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomDialog.dismiss();

                Room room = new Room();
                room.setId(event.getRoomId());
                RoomEntryManager.getInstance().joinRoom(room, activity, null);
            }
        });
        dview.findViewById(R.id.btnOpenEvent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomDialog.dismiss();
                ActivityEventDetail.start(event, false, activity);
            }
        });
        dview.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(dview);
        // roomDialog is assigned before show, so the button handlers find it when clicked.
        roomDialog = builder.create();
        final AlertDialog shownDialog = roomDialog;
        // On detach, the static field is cleared only if it still holds this dialog, so a newer
        // dialog shown in the meantime keeps its reference.
        dview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (roomDialog == shownDialog) {
                    roomDialog = null;
                }
            }
        });
        roomDialog.show();

    }

    /**
     * Hides the banner, then opens the target using this instance's handler. On the tap path shown
     * is already false, so this hide returns at once.
     */
    void onBannerClick(SafeJsonObject jsonObject) {
        hide();
        handleOpenData(jsonObject, handler, activity);
    }

    /**
     * Makes the view visible and plays the enter animation. Direction 1 slides it in from the
     * right; any other value drops it from the top.
     */
    void slideIn(View v, int direction) {
        v.setVisibility(View.VISIBLE);
        int animationRes = direction == 1 ? R.anim.anim_view_right_center : R.anim.anim_view_top_top_down;
        Animation inAnim = AnimationUtils.loadAnimation(activity, animationRes);
        inAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(inAnim);
    }

    void slideOut(View v, int direction) {
        // Mirrors slideIn. The view becomes invisible only when the exit animation ends, so it
        // stays visible while it moves out.
        int animationRes = direction == 1 ? R.anim.anim_view_center_right : R.anim.anim_view_top_bottom_up;
        Animation outAnim = AnimationUtils.loadAnimation(activity, animationRes);
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(outAnim);
    }

    /**
     * Does nothing unless the banner is shown; otherwise it clears shown, starts the slide-out and
     * reports code 1 to the listener. Throwables are printed rather than thrown, so a failing
     * callback cannot break the posted auto-hide.
     */
    void hide() {
        try {
            if (!shown)
                return;

            shown = false;

            slideOut(bannerView, direction);
            if(listener != null)
                listener.onResult(null, 1, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * json data
     * title: string
     * description: string
     * imageurl: url
     * time_display: int (duration in second)
     */
    public void show(SafeJsonObject jsonObject, ResultCallback listener) {
        // A call while a banner is showing is ignored, not queued; its JSON and listener are
        // dropped.
        if(shown)
            return;

        shown = true;

        String title = jsonObject.readString("title");
        String content = jsonObject.readString("description");
        String imageUrl = jsonObject.readString("imageurl");
        // time_display is given in seconds; for example, 5 becomes 5000 ms for the delayed hide.
        int timeDisplay = jsonObject.readInt("time_display") * 1000;

        this.listener = listener;

        // Nothing is shown or scheduled without a description.
        if (!AppHelper.isEmptyOrNull(content)) {
            bannerView.setVisibility(View.VISIBLE);
            // The JSON is stored in the view tag, so the click handler opens exactly what was
            // shown.
            bannerView.setTag(jsonObject);
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order on a tap: hide reports code 1, then the listener gets code 0 with the
                    // JSON, then onBannerClick opens the target.
                    hide();
                    if(OpenDataBanner.this.listener != null)
                        OpenDataBanner.this.listener.onResult(null, 0, v.getTag());

                    onBannerClick((SafeJsonObject)v.getTag());
                }
            });

            TextView titleText = bannerView.findViewById(R.id.tv_title);
            TextView contentText = bannerView.findViewById(R.id.tv_description);

            // The title and description views are optional in the layout; an empty title hides its
            // view entirely.
            if (titleText != null) {
                if (!AppHelper.isEmptyOrNull(title)) {
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(title);
                }
                else {
                    titleText.setVisibility(View.GONE);
                }
            }
            if (contentText != null) {
                contentText.setText(content);
            }

            ImageView imgIcon = bannerView.findViewById(R.id.imgIcon);
            if (!AppHelper.isEmptyOrNull(imageUrl)) {
                imgIcon.setVisibility(View.VISIBLE);
                RequestOptions options = RequestOptions.centerCropTransform()
                        .dontAnimate();
                options = options.placeholder(R.drawable.alert_default3x);
                // Loading through the application context means Glide does not tie this request to
                // the activity's lifecycle.
                Glide.with(BaseApplication.getInstance())
                        .load(imageUrl)
                        .apply(options)
                        .into(imgIcon);
            }
            else {
                // Without an image url, the default alert drawable is shown instead.
                if (imgIcon != null) {
                    imgIcon.setVisibility(View.VISIBLE);
                    imgIcon.setImageResource(R.drawable.alert_default3x);
                }
            }

            slideIn(bannerView, direction);

            // Cancelling the older auto-hide matters because a runnable left from an earlier,
            // tapped banner would otherwise hide this one early.
            if (pendingHide != null) {
                handler.removeCallbacks(pendingHide);
            }
            pendingHide = new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            };
            handler.postDelayed(pendingHide, timeDisplay);
        }
    }

    /**
     * Overwrites title, description and image url in the given JSON for each argument that is not
     * null, fixes the display time and shows the banner. The caller's JSON object itself is
     * modified.
     */
    public void showWithContent(SafeJsonObject jsonObject,String title, String content, String imgUrl, ResultCallback listener) {
        if (title != null) {
            jsonObject.putStringOrRemove(title, "title");
        }

        if (content != null) {
            jsonObject.putStringOrRemove(content, "description");
        }

        if (imgUrl != null) {
            jsonObject.putStringOrRemove(imgUrl, "imageurl");
        }

        // This fixes the display at 4 seconds, which show turns into 4000 ms.
        jsonObject.putInt(4, "time_display");
        show(jsonObject, listener);
    }

    public static void noop(OpenDataBanner banner) {

    }
}
