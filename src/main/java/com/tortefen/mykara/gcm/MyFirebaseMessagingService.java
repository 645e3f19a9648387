/*
 * Takes each incoming FCM message, picks one route by the first non-empty value among a fixed list
 * of data keys, and then either queues a JSON payload on the live MainActivity or posts a system
 * notification. onMessageReceived passes the data map to handleDataMessage, which guards
 * routeMessage with a catch. routeMessage chooses the target with isAppInBackground, which reports
 * foreground only when MainActivity.getInstance() is non-null. The four show methods share one
 * lazily created channel field and all post under notification id 0. onNewToken stores the token
 * in default preferences and, once config and a user exist, reports it with the whole-hour
 * timezone offset and unsubscribes the global topic.
 */
package com.tortefen.mykara.gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.MainActivity;
import com.tortefen.mykara.login.SplashActivity;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import app.codec.CodecHelper;
import v9.AppConfig;
import app.event.ValueHolder;
import app.json.SafeJsonObject;
import app.model2.Event;
import app.model2.SessionManager;
import app.util2.AppHelper;
import com.dd.plist.NSNumber;

/**
 * Receives FCM messages and sends each to one of two places: a system notification posted here, or
 * a JSON payload handed to MainActivity.queueNotification. Each payload gets an integer "type"
 * tag before it leaves.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Topics removed by unsubscribeGlobalTopic after a token report; adding a name here adds one
     * more unsubscribe call per token change.
     */
    private static final String[] globalTopics = new String[]{"global"};
    /**
     * Cached on first use by any show method on Android O and later, so later notifications from
     * this service instance skip channel creation. Its id must stay equal to the "mkara" id passed
     * to every NotificationCompat.Builder, because on O and later the system drops a notification
     * whose channel was never created.
     */
    NotificationChannel channel;
    /**
     * Set to each message's data map in onMessageReceived before routing.
     */
    private Map<String, String> lastData;
    /**
     * Assigned in onNewToken from the default shared preferences, where the token is stored under
     * device_token.
     */
    private SharedPreferences prefs;

    /**
     * Loads app paths and config on demand. routeMessage calls it only from the event branch, when
     * AppConfig.isConfigLoaded() is false, before it reads the current profile.
     */
    private void initApp() {
        // Path setup is wrapped so that a failure is only printed and initialize still runs.
        // initialize reads app.config.AppConfig.dataDir, so it must come after initPaths.
        try {
            app.config.AppConfig.initPaths(getApplicationContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // This is the imported v9 AppConfig, a different class from the fully qualified
        // app.config.AppConfig above. Its completion callback discards the success flag, so a
        // failed load is not reported back to the caller.
        AppConfig.initialize(getApplicationContext(),
                app.config.AppConfig.dataDir,
                new CodecHelper(),
                new AppConfig.BoolCallback() {
                    @Override
                    public void onResult(final boolean succeeded) {
                    }
                });
    }

    /**
     * Any Throwable from routing is caught, such as malformed JSON or a missing notification
     * block. A bad payload is then logged and dropped.
     */
    private void handleDataMessage(Map<String, String> data, RemoteMessage remoteMessage) {
        try {
            routeMessage(data, remoteMessage);
        } catch (Throwable e) {
            Log.e("MyFMService", "routeMessage failed", e);
        }
    }

    /**
     * Posts a notification whose tap opens SplashActivity with the given URI as intent data. The
     * event and H branches use it when the app is in the background.
     */
    private void showNotification(String mes, Uri data) {
        Intent i = new Intent(this, SplashActivity.class);
        // The URI takes part in Intent.filterEquals, so two calls with different URIs produce
        // distinct PendingIntents even though both use request code 0.
        i.setData(data);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // When an existing PendingIntent matches request code 0 and this intent,
        // FLAG_UPDATE_CURRENT swaps in the new extras rather than keeping the old ones.
        // FLAG_IMMUTABLE or FLAG_MUTABLE must be given on Android 12 and later.
        int options = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                i, options);

        // BigTextStyle shows the full message when expanded, with the same text as its title; the
        // collapsed title is the fixed app title string.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(mes);
        style.bigText(mes);

        // The builder's sound applies only below Android O; on O and later the channel's settings
        // govern sound.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder n = new NotificationCompat.Builder(this, "mkara")
                .setSmallIcon(getNotificationIcon())
                .setContentTitle("SingAlong")
                .setStyle(style)
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(pi);
        // Public visibility shows the full content on the lock screen.
        n.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; earlier versions use the builder's settings directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                // Creating a channel with an existing id does not reset the importance or
                // vibration a user has changed. Running this again from a new service instance,
                // whose field starts null, therefore leaves user changes in place.
                channel = new NotificationChannel("mkara",
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setLightColor(Color.GREEN);
                // The first value is the delay before vibrating, then alternating on and off
                // durations in milliseconds.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 500, 200, 500});
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
        Notification notice = n.build();
        // The fixed id 0 means each new notification from this service replaces the previous one
        // rather than stacking. For example, a gift alert followed by a comment alert leaves only
        // the comment visible.
        notificationManager.notify(0, notice);
    }

    /**
     * Same layout as showNotification, but the tap fires ACTION_VIEW for the URI itself, so the
     * system chooses the handler instead of SplashActivity. Only the H2 branch uses it.
     */
    private void showUrlNotification(String mes, Uri data) {
        Intent i = new Intent(Intent.ACTION_VIEW, data);
        i.setData(data);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the PendingIntent fire once; a second use of the same PendingIntent
        // does nothing.
        int options = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                i, options);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(mes);
        style.bigText(mes);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder n = new NotificationCompat.Builder(this, "mkara")
                .setSmallIcon(getNotificationIcon())
                .setContentTitle("SingAlong")
                .setStyle(style)
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(pi);
        n.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                channel = new NotificationChannel("mkara",
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setLightColor(Color.GREEN);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 500, 200, 500});
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
        Notification notice = n.build();
        notificationManager.notify(0, notice);
    }

    /**
     * Posts a notification whose tap opens SplashActivity with the payload as JSON text under the
     * json_data extra. A null payload sends the intent with no extra, as the plain fallback branch
     * does.
     */
    private void showJsonNotification(String mes, SafeJsonObject data) {
        Intent i = new Intent(this, SplashActivity.class);
        if (data != null) {
            // This mutates the caller's object by adding system=true before serialization. The
            // JSON in the extra therefore carries that flag, while the same kind of payload queued
            // in the foreground does not get it here.
            data.putBoolean(true, "system");
            i.putExtra("json_data", data.toJsonText());
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int options = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // No intent data is set, so each call matches the previous PendingIntent and
        // FLAG_UPDATE_CURRENT replaces its json_data with the latest payload. Together with
        // notification id 0, the shown notification and its tap target stay in step.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                i, options);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(mes);
        style.bigText(mes);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Unlike showNotification, the message itself is the collapsed title.
        NotificationCompat.Builder n = new NotificationCompat.Builder(this,
                "mkara")
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(mes)
                .setStyle(style)
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(pi);
        n.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                channel = new NotificationChannel("mkara",
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setLightColor(Color.GREEN);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 500, 200, 500});
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
        Notification notice = n.build();
        notificationManager.notify(0, notice);
    }

    /**
     * Variant for the C branch that keeps title and body separate, both taken from the message's
     * notification block. Unlike showJsonNotification, it does not add the system flag to the
     * payload.
     */
    private void showTitledNotification(String title, String body, SafeJsonObject data) {
        Intent i = new Intent(this, SplashActivity.class);
        if (data != null) i.putExtra("json_data", data.toJsonText());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int options = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, options);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(body);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder n = new NotificationCompat.Builder(this, "mkara")
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setStyle(style)
                .setAutoCancel(true)
                .setSound(uri)
                .setContentIntent(pi);
        n.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                channel = new NotificationChannel("mkara", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setLightColor(android.graphics.Color.GREEN);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 500, 200, 500});
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
        Notification notice = n.build();
        notificationManager.notify(0, notice);
    }

    /**
     * Each name in globalTopics is unsubscribed. The returned Tasks are not awaited, so this
     * returns before Firebase finishes.
     */
    private void unsubscribeGlobalTopic() {
        for (String t : globalTopics) FirebaseMessaging.getInstance().unsubscribeFromTopic(t);
    }

    /**
     * Chooses exactly one branch: the first non-empty value in the order GiftInfo, RInfo, CI_Info,
     * Vip, C, C2, Comment, E_Info, H, H2, SM, CMH, BIRTH, Room wins. Only when none is set is the
     * whole map checked for CGROUP or E_Lottery. For example, a map with both Comment and H goes
     * through the Comment branch alone. Foreground routes call MainActivity.getInstance()
     * directly, which a false isAppInBackground implies was non-null at the time of the check.
     */
    private void routeMessage(final Map<String, String> data, RemoteMessage remoteMessage) {
        final String eventInfoKey = "E_Info";
        final String giftInfoKey = "GiftInfo";
        final String hInfoKey = "H";
        final String h2InfoKey = "H2";
        final String ciKey = "CI_Info";
        final String rKey = "RInfo"; // record gift
        final String vipKey = "Vip";
        final String cInfoKey = "C";
        final String c2InfoKey = "C2";
        final String commentKey = "Comment";
        final String smKey = "SM";
        final String cmhKey = "CMH";
        final String birthKey = "BIRTH";
        final String roomKey = "Room";
        // Default text, overwritten by most branches. The C2, event, CGROUP, E_Lottery and plain
        // fallback routes use it unchanged.
        String mes = getDataValue(data, "message");
        Log.d("MyFMService", "Message: " + mes);

        String eventString = getDataValue(data, eventInfoKey);
        String giftInfo = getDataValue(data, giftInfoKey);
        String hInfo = getDataValue(data, hInfoKey);
        String h2Info = getDataValue(data, h2InfoKey);
        String ciInfo = getDataValue(data, ciKey);
        String rInfo = getDataValue(data, rKey);
        String vipInfo = getDataValue(data, vipKey);
        String cInfo = getDataValue(data, cInfoKey);
        String c2Info = getDataValue(data, c2InfoKey);
        String commentInfo = getDataValue(data, commentKey);
        String smInfo = getDataValue(data, smKey);
        String cmhInfo = getDataValue(data, cmhKey);
        String birthInfo = getDataValue(data, birthKey);
        String roomInfo = getDataValue(data, roomKey);
        // Gift route, type 1. The shown text comes from app.alert when an app object exists, else
        // from message.
        if (!TextUtils.isEmpty(giftInfo)) {
            // Parsed twice so the type tag and Message go into taggedGiftJson, while "app" is read from
            // the untouched copy.
            SafeJsonObject giftJson = SafeJsonObject.fromJsonString(giftInfo);
            SafeJsonObject taggedGiftJson = SafeJsonObject.fromJsonString(giftInfo);
            taggedGiftJson.putIfNotNull(new NSNumber(1), "type");
            // Message is added only when an app object exists. Without one, mes still comes from
            // the plain message, but the payload gets no Message key, unlike the RInfo and CI_Info
            // branches below.
            if (giftJson.hasValue("app")) {
                SafeJsonObject appsJson = giftJson.readObject("app");
                String alert = appsJson.readText("alert");
                if (alert != null) {
                    // An alert that starts with { is itself JSON, and its body replaces it; if
                    // that parse gives null, the raw alert text is kept. For example, an alert
                    // whose JSON has body Thanks yields Thanks.
                    if (alert.startsWith("{")) {
                        SafeJsonObject aps = SafeJsonObject.fromJsonString(alert);
                        if (aps != null) alert = aps.readText("body");
                    }
                }
                if (!TextUtils.isEmpty(alert)) taggedGiftJson.putIfNotNull(alert, "Message");
                mes = alert;
            } else {
                mes = getDataValue(data, "message");
            }
            Log.d("MyFMService", "onMessageReceived GiftInfo: " + taggedGiftJson.toJsonText());
            // In the foreground the tagged payload is handed to MainActivity. In the background it
            // is posted as a notification whose tap carries the same JSON.
            if (!isAppInBackground()) {
                MainActivity mainActivity = MainActivity.getInstance();
                mainActivity.queueNotification(taggedGiftJson);
            } else {
                showJsonNotification(mes, taggedGiftJson);
            }
        } else if (!TextUtils.isEmpty(rInfo)) {
            SafeJsonObject giftJson = SafeJsonObject.fromJsonString(rInfo);
            // Only taggedGiftJson gets the type and Message; giftJson stays as parsed for reading
            // app.
            SafeJsonObject taggedGiftJson = SafeJsonObject.fromJsonString(rInfo);
            taggedGiftJson.putIfNotNull(new NSNumber(13), "type");
            if (giftJson.hasValue("app")) {
                SafeJsonObject appsJson = giftJson.readObject("app");
                String alert = appsJson.readText("alert");
                if (alert != null) {
                    if (alert.startsWith("{")) {
                        SafeJsonObject aps = SafeJsonObject.fromJsonString(alert);
                        if (aps != null) alert = aps.readText("body");
                    }
                }
                mes = alert;
            } else {
                mes = getDataValue(data, "message");
            }
            if (!TextUtils.isEmpty(mes)) taggedGiftJson.putIfNotNull(mes, "Message");
            Log.d("MyFMService", "onMessageReceived RecordGiftInfo: " + taggedGiftJson.toJsonText());
            if (!isAppInBackground()) {
                MainActivity mainActivity = MainActivity.getInstance();
                mainActivity.queueNotification(taggedGiftJson);
            } else {
                showJsonNotification(mes, taggedGiftJson);
            }
        } else if (!TextUtils.isEmpty(ciInfo)) {
            SafeJsonObject ci = SafeJsonObject.fromJsonString(ciInfo);
            ci.putIfNotNull(new NSNumber(6), "type");
            if (ci.hasValue("app")) {
                SafeJsonObject appsJson = ci.readObject("app");
                String alert = appsJson.readText("alert");
                if (alert != null) {
                    if (alert.startsWith("{")) {
                        SafeJsonObject aps = SafeJsonObject.fromJsonString(alert);
                        if (aps != null) alert = aps.readText("body");
                    }
                }
                mes = alert;
            } else {
                mes = getDataValue(data, "message");
            }
            if (!TextUtils.isEmpty(mes)) ci.putIfNotNull(mes, "Message");
            Log.d("MyFMService", "onMessageReceived DuetInviteInfo: " + ci.toJsonText());
            if (!isAppInBackground()) {
                MainActivity mainActivity = MainActivity.getInstance();
                mainActivity.queueNotification(ci);
            } else {
                showJsonNotification(mes, ci);
            }
        } else if (!TextUtils.isEmpty(vipInfo)) {
            SafeJsonObject ci = SafeJsonObject.fromJsonString(vipInfo);
            ci.putIfNotNull(new NSNumber(14), "type");
            String vipTitle = ci.readText("Title");
            String vipArtist = ci.readText("Artist");
            String message = null;
            if (!TextUtils.isEmpty(vipTitle) && !TextUtils.isEmpty(vipArtist)) {
                // Only Type 0 and 1 produce text. Any other Type leaves message null, so no
                // Message key is added and the notification text is null. For example, Title=Song,
                // Artist=Band, Type=0 fills the first resource's two placeholders with Song and
                // Band.
                int vipType = ci.readInt("Type");
                if (vipType == 0) {
                    Context context = getApplicationContext();
                    message = String.format(context.getString(R.string.vip_song_notification_alert_message), vipTitle, vipArtist);
                } else if (vipType == 1) {
                    Context context = getApplicationContext();
                    message = String.format(context.getString(R.string.vip_semi_duet_notification_alert_message), vipTitle, vipArtist);
                }
            } else {
                if (ci.hasValue("app")) {
                    SafeJsonObject appsJson = ci.readObject("app");
                    String alert = appsJson.readText("alert");
                    if (alert != null) {
                        if (alert.startsWith("{")) {
                            SafeJsonObject aps = SafeJsonObject.fromJsonString(alert);
                            if (aps != null) alert = aps.readText("body");
                        }
                    }
                    message = alert;
                } else {
                    message = getDataValue(data, "message");
                }
            }
            if (!TextUtils.isEmpty(message))
                ci.putIfNotNull(message, "Message");
            Log.d("MyFMService", "onMessageReceived RecordGiftInfo: " + ci.toJsonText());
            if (!isAppInBackground()) {
                MainActivity mainActivity = MainActivity.getInstance();
                mainActivity.queueNotification(ci);
            } else {
                showJsonNotification(message, ci);
            }
        } else if (!TextUtils.isEmpty(cInfo)) {
            String aTitle = remoteMessage.getNotification().getTitle();
            String aBody = remoteMessage.getNotification().getBody();
            AppHelper.logError("fcm: title=" + aTitle + "/body=" + aBody);
            SafeJsonObject json = SafeJsonObject.fromJsonString(cInfo);
            json.putIfNotNull(new NSNumber(15), "type");
            if (isAppInBackground()) showTitledNotification(aTitle, aBody, json);
        } else if (!TextUtils.isEmpty(c2Info)) {
            SafeJsonObject json = SafeJsonObject.fromJsonString(c2Info);
            json.putIfNotNull(new NSNumber(16), "type");
            // As with C, nothing happens when isAppInBackground() is false.
            if (isAppInBackground()) showJsonNotification(mes, json);
        } else if (!TextUtils.isEmpty(commentInfo)) {
            SafeJsonObject json = SafeJsonObject.fromJsonString(commentInfo);
            json.putIfNotNull(new NSNumber(17), "type");
            mes = getDataValue(data, "message");
            if (!TextUtils.isEmpty(mes)) json.putIfNotNull(mes, "Message");
            Log.d("MyFMService", "onMessageReceived RecordGiftInfo: " + json.toJsonText());
            if (!isAppInBackground()) {
                MainActivity mainActivity = MainActivity.getInstance();
                mainActivity.queueNotification(json);
            } else {
                showJsonNotification(mes, json);
            }
        } else if (eventString != null && eventString.length() > 0) {
            Uri uri = null;
            Log.d("MyFMService", "eventString: " + eventString);
            Event event = new Event();
            try {
                SafeJsonObject eventJson = new SafeJsonObject(eventString);
                int type = eventJson.readInt("Type");
                long eid = eventJson.readLong("ID");
                event.setId(eid);
                int pos = 0;
                if (type == 1) {
                    String value = getDataValue(data, "Pos");
                    if (value != null && value.length() > 0) pos = Integer.parseInt(value);
                }

                // getCurrentProfile is read next, so config is loaded here first if it was not
                // loaded before this message arrived.
                if (!AppConfig.isConfigLoaded()) {
                    initApp();
                }
                // For a logged-in profile, the noti_new marker is set to 1. For Type 1, the event
                // is also stored at pos with isNew set and count 0. The whole profile is then
                // saved.
                if (AppConfig.getCurrentProfile().loggedIn) {
                    AppConfig.getCurrentProfile().putSafe(new NSNumber(1),
                            "noti_new");
                    if (type == 1) {
                        AppConfig.getCurrentProfile().saveEventPosition(pos, event);
                        AppConfig.getCurrentProfile().getEventPosition().isNew =
                                true;
                        AppConfig.getCurrentProfile().getEventPosition().count = 0;
                    }
                    AppConfig.saveCurrentProfile(AppConfig.getCurrentProfile());
                }
                // Builds the event link from ID, Type and Pos. For example, ID 42, Type 1 and Pos
                // 3 give path /event with query id=42&type=1&pos=3.
                String url = String.format("%s://%s%s?id=%d&type=%d&pos=%d",
                        "http", "singalong.example",
                        "/event", eid, type, pos);
                uri = Uri.parse(url);
                if (!isAppInBackground()) {
                    SafeJsonObject json = new SafeJsonObject();
                    // Type 0 is tagged 3 and every other Type 5; the link is sent as text under
                    // data.
                    if (type == 0) json.putSafe(new NSNumber(3), "type");
                    else json.putSafe(new NSNumber(5), "type");
                    json.putSafe(url, "data");
                    MainActivity mainActivity = MainActivity.getInstance();
                    mainActivity.queueNotification(json);
                } else {
                        showNotification(mes, uri);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (hInfo != null && hInfo.length() > 0) {
            try {
                SafeJsonObject finfo = new SafeJsonObject(hInfo);
                String name = finfo.readText("N");
                if (finfo.hasValue("aps")) {
                    String aps = finfo.readObject("aps").readText("alert");
                    // An alert starting with "{" is JSON and its body is used. A missing alert
                    // falls back to the plain "message" value.
                    if (aps == null) mes = getDataValue(data, "message");
                    else if (aps.indexOf("{") == 0) mes = new SafeJsonObject(aps).readText("body");
                    else mes = aps;
                } else {
                    mes = getDataValue(data, "message");
                }
                // A non-empty N prefixes the text, so N=DJ and text Hi become DJ: Hi.
                if (name != null && name.length() > 0)
                    mes = name + ": " + mes;
                String url = finfo.readText("U");
                // Picks the name query value: N when set, else the built text, else none. With N
                // empty and text Hi, the query is name=Hi plus the encoded U; with both empty,
                // only url is sent. Uri.encode escapes characters such as spaces and & so they
                // stay inside one query value.
                Uri uri = name != null && name.length() > 0 ?
                        Uri.parse(String.format("%s://%s%s?name=%s&url=%s",
                                "http", "singalong.example",
                                "/url_in_app", Uri.encode(name), Uri.encode(url))) :
                        mes != null && mes.length() > 0 ?
                                Uri.parse(String.format("%s://%s%s?name=%s&url=%s",
                                        "http", "singalong.example",
                                        "/url_in_app", Uri.encode(mes), Uri.encode(url))) :
                                Uri.parse(String.format("%s://%s%s?url=%s",
                                        "http", "singalong.example",
                                        "/url_in_app", Uri.encode(url)));
                if (!isAppInBackground()) {
                    SafeJsonObject json = new SafeJsonObject();
                    json.putSafe(new NSNumber(11), "type");
                    // Unlike the event route, the Uri object itself, not its text, is stored under
                    // data.
                    json.putSafe(uri, "data");
                    MainActivity mainActivity = MainActivity.getInstance();
                    mainActivity.queueNotification(json);
                } else {
                    showNotification(mes, uri);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (h2Info != null && h2Info.length() > 0) {
            try {
                SafeJsonObject finfo = new SafeJsonObject(h2Info);
                String name = finfo.readText("N");
                if (finfo.hasValue("aps")) {
                    String aps = finfo.readObject("aps").readText("alert");
                    if (aps.indexOf("{") == 0) mes = new SafeJsonObject(aps).readText("body");
                    else mes = aps;
                } else {
                    mes = getDataValue(data, "message");
                }
                if (name != null && name.length() > 0)
                    mes = name + ": " + mes;
                String url = finfo.readText("U");
                Uri uri = Uri.parse(url);
                showUrlNotification(mes, uri);
            } catch (Throwable e) {
            }
        } else if (smInfo != null && smInfo.length() > 0) {
            SafeJsonObject info = SafeJsonObject.fromJsonString(smInfo);
            mes = getDataValue(data, "message");
            int messageType = info.readInt("Type");
            info.putInt(18, "type");
            if (!TextUtils.isEmpty(mes)) info.putIfNotNull(mes, "Message");
            Log.d("MyFMService", "onMessageReceived SpecialMessage: " + info.toJsonText());
            if (!isAppInBackground()) {
                if (messageType == 51) {
                    MainActivity mainActivity = MainActivity.getInstance();
                    mainActivity.queueNotification(info);
                } else if (messageType == 50) {
                    AppConfig.loadCount = info.readInt("ID");
                    EventBus.getDefault().post(new ValueHolder(
                            61, null));
                }
            } else {
                showJsonNotification(mes, info);
            }
        } else if (cmhInfo != null && cmhInfo.length() > 0) {
            SafeJsonObject info = SafeJsonObject.fromJsonString(cmhInfo);
            mes = getDataValue(data, "message");
            // update diamonds
            if (info.hasValue("My_Diamonds")) {
                SessionManager session = AppConfig.getCurrentProfile();
                if (session != null) {
                    if (session.user != null) {
                        session.user.diamonds = info.readDouble("My_Diamonds");
                        AppConfig.saveCurrentProfile(session);
                    }
                }
            }
            info.putInt(19, "type");
            if (!TextUtils.isEmpty(mes)) info.putIfNotNull(mes, "Message");
            Log.d("MyFMService", "onMessageReceived CMH: " + info.toJsonText());
            if (!isAppInBackground()) {
                MainActivity mainActivity = MainActivity.getInstance();
                mainActivity.queueNotification(info);
            } else {
                showJsonNotification(mes, info);
            }
        } else if (birthInfo != null && birthInfo.length() > 0) {
            SafeJsonObject info = SafeJsonObject.fromJsonString(birthInfo);
            mes = getDataValue(data, "message");
            info.putInt(20, "type");
            if (!TextUtils.isEmpty(mes)) info.putStringOrRemove(mes, "Message");
            Log.d("MyFMService", "onMessageReceived CMH: " + info.toJsonText());
            if (!isAppInBackground()) {
                MainActivity mainActivity = MainActivity.getInstance();
                mainActivity.queueNotification(info);
            } else {
                showJsonNotification(mes, info);
            }
        } else if (!TextUtils.isEmpty(roomInfo)) {
            SafeJsonObject json = SafeJsonObject.fromJsonString(roomInfo);
            mes = getDataValue(data, "message");
            int messageType = json.readInt("Type");
            json.putInt(21, "type");
            if (messageType == 42) {
                if (!TextUtils.isEmpty(mes))
                    json.putStringOrRemove(mes, "Message");
                Log.d("MyFMService", "onMessageReceived CMH: " + json.toJsonText());
                if (!isAppInBackground()) {
                    MainActivity mainActivity = MainActivity.getInstance();
                    mainActivity.queueNotification(json);
                } else {
                    showJsonNotification(mes, json);
                }
            }
        } else {
            SafeJsonObject dataJson = SafeJsonObject.fromStringMap(data);
            if (dataJson.hasValue("CGROUP")) {
                SafeJsonObject cgroupdata = dataJson.readObject("CGROUP");
                if (cgroupdata != null) {
                    if (cgroupdata.hasValue("ID")) {
                        try {
                            // Background and foreground build different shapes. The notification
                            // extra nests ID, N and T under C, while the queued payload is flat
                            // with type 22, Message, ID, N, T and an optional imageurl.
                            if (isAppInBackground()) {
                                SafeJsonObject shownJson = new SafeJsonObject();
                                SafeJsonObject tempC = new SafeJsonObject();
                                shownJson.putSafe(tempC, "C");
                                tempC.putLong(cgroupdata.readLong("ID"), "ID");
                                tempC.putStringOrRemove(dataJson.readText("message"), "N");
                                tempC.putInt(1, "T");
                                showJsonNotification(mes, shownJson);
                            } else {
                                SafeJsonObject info = new SafeJsonObject();
                                info.putInt(22, "type");
                                info.putStringOrRemove(dataJson.readString("message"), "Message");
                                info.putLong(cgroupdata.readLong("ID"), "ID");
                                info.putStringOrRemove(dataJson.readText("message"), "N");
                                info.putInt(1, "T");
                                if (cgroupdata.hasValue("imageurl")) {
                                    info.putSafe(cgroupdata.readString("imageurl"), "imageurl");
                                }
                                MainActivity mainActivity = MainActivity.getInstance();
                                mainActivity.queueNotification(info);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Logged whether or not the payload had an ID.
                AppHelper.logError("GCM: " + cgroupdata.toJsonText());
            } else if (dataJson.hasValue("E_Lottery")) {
                SafeJsonObject json = dataJson.readObject("E_Lottery");
                dataJson.putSafe(json, "data");
                if (!dataJson.hasValue("imageurl"))
                    dataJson.putSafe(json.readString("imageurl"), "imageurl");
                dataJson.putInt(23, "type");
                if (!isAppInBackground()) {
                    MainActivity mainActivity = MainActivity.getInstance();
                    mainActivity.queueNotification(dataJson);
                } else {
                    showJsonNotification(mes, dataJson);
                }
            } else {
                // Plain message: the foreground posts ValueHolder 30 with the text on the EventBus
                // instead of queueing JSON. The background shows it with no JSON extra.
                if (!isAppInBackground()) {
                    EventBus.getDefault().post(new ValueHolder(
                            30, mes));
                } else {
                    showJsonNotification(mes, null);
                }
            }
        }
    }

    /**
     * @return fractional hours between GMT and local timezone
     */
    public static double getTimeZoneOffsetHours() {
        // getOffset is taken at the current time, so daylight saving in effect now is included.
        // Integer division truncates to whole
        // minutes before the final /60.0. For example, +5:30 is 19,800,000 ms, which becomes 330
        // min and then 5.5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60 / 60.0;
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFMService", "FCM Data Message: " + remoteMessage.getData());
        AppHelper.logError("fcm message: " + remoteMessage.getData());
        // The data map is kept in lastData and then routed. Routing failures are caught in
        // handleDataMessage, so they do not propagate back to Firebase.
        handleDataMessage(lastData = remoteMessage.getData(), remoteMessage);
    }

    /**
     * Ensure a function is called after a change to the registration token
     *
     * @param token The new token.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("MyFMService", "onNewToken");
        // commit writes synchronously, so the token is stored before the report below.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("device_token", token).commit();
        // Reporting needs loaded config and a user in the current profile; otherwise the token is
        // only stored in preferences.
        if (AppConfig.mainConfig != null) {
            if (AppConfig.getCurrentProfile().user != null) {
                // The offset is cast to int, which truncates toward zero: +5:30 gives 5.5 and
                // reports 5, and -3:30 gives -3.5 and reports -3. Global topics are unsubscribed
                // after the report.
                AppConfig.getDeviceTokenManager(AppConfig.currentActivity).sendReport(AppConfig.currentActivity, token, (int) getTimeZoneOffsetHours());
                unsubscribeGlobalTopic();
            }
        }
    }

    /**
     * Returns null for a missing key, and also for a null map, because the resulting exception is
     * caught.
     */
    String getDataValue(final Map<String, String> map, String key) {
        String s = null;
        try {
            s = map.get(key);
        } catch (Throwable t) {
        }
        return s;
    }

    /**
     * Starts from background and clears it only when a foreground-importance process lists this
     * package. Even then it reports background while MainActivity.getInstance() is null, so a
     * false result means the activity instance existed at this call.
     */
    boolean isAppInBackground() {
        boolean inBackground = true;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : appProcess.pkgList) {
                    if (activeProcess.equals(getPackageName())) {
                        inBackground = false;
                    }
                }
            }
        }
        // Returns true unless the package is in the foreground and MainActivity has an instance.
        // For example, foreground with no instance gives true, so routes post a notification
        // instead of queueing.
        return !inBackground ? (MainActivity.getInstance() != null ? false : true) : inBackground;
    }

    /**
     * Single source of the small icon for all four show methods.
     */
    int getNotificationIcon() {
        return R.mipmap.ic_launcher_white;
    }
}
