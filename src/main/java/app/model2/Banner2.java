/*
 * Describes a banner whose settings are read on demand from its own JSON keys. showBanner sizes
 * it, plays its Lottie effect if one is found or loads its image with Glide, and then records a
 * view. Per-banner view counts and recent launch times share the "banners.dat" store in the app
 * directory. canShowOnLaunch and isOverViewLimit read that store to decide whether a banner may
 * appear. Banners with place index 0 are neither counted nor limited.
 */
package app.model2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tortefen.mykara.utils.LottieAnimationViewEx;

import app.config.AppConfig;
import app.json.SafeJsonObject;
import app.util2.AppHelper;
import audio.DisplayUtils;

import java.util.ArrayList;

public class Banner2 extends BaseModel {
    public static int unsetPlaceIndex = 0;

    public static int openTypeOne = 1;
    public static int openTypeTwo = 2;
    public static int openTypeThree = 3;

    public static int placeOne = 1;
    public static int placeTwo = 2;
    public static int placeThree = 3;
    public static int placeFour = 4;
    public static int placeFive = 5;
    public static int placeSix = 6;

    public static int maxBannerWidth = 100;
    public String imageKey = "Image";
    public String ip5HeightKey = "IP5_Height";
    public String placeIndexKey = "Place_Index";
    public String cellIndexKey = "Cell_Index";
    public String openTypeKey = "Open_Type";
    public String openObjectKey = "Open_Object";
    public String maxViewsKey = "Max_Views";
    public String effectIdKey = "Effect_ID";

    public int getOpenType() {
        return readInt(openTypeKey);
    }

    public int getPlaceIndex() {
        return readInt(placeIndexKey);
    }

    public int getScaledHeight() {
        // Scales a height given for a 320-wide screen to the current width. For example,
        // IP5_Height 100 on a 1080-wide screen gives 100*1080/320 = 337 after truncation.
        return (int) (((float) getIp5Height()) * ((float) getScreenWidth()) / 320);
    }

    public long getOpenObjectTime() {
        return AppHelper.parseLongSafe(getOpenObject());
    }

    public int getScreenWidth() {
        return (int) DisplayUtils.getScreenWidth();
    }

    public boolean hasEffect() {
        // Needs both a positive effect ID and a matching effect in EffectManager; an ID with no
        // known effect falls back to the image.
        return getEffectId() > 0 && getEffect() != null;
    }

    public boolean isNoPlace() {
        return getPlaceIndex() == unsetPlaceIndex;
    }

    public void showBanner(ImageView imgView, LottieAnimationViewEx recLottie, Context context) {

        float screenWidth = DisplayUtils.getScreenWidth();
        int scaledHeight = (int) (((float) getIp5Height()) * screenWidth / 320);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imgView.getLayoutParams();
        // Width -1 is MATCH_PARENT, so the banner spans its container while the height follows the
        // scaled value. The cast requires the view to carry FrameLayout params.
        layoutParams.width = -1;
        layoutParams.height = scaledHeight;

        if (hasEffect()) {
            // dismiss image
            imgView.setVisibility(View.GONE);
            recLottie.setVisibility(View.VISIBLE);
            recLottie.setLayoutParams(layoutParams);
            EffectManager.playEffect(recLottie.getContext(), getEffect(), recLottie, true);

        } else {
            imgView.setVisibility(View.VISIBLE);
            recLottie.setVisibility(View.GONE);
            imgView.setLayoutParams(layoutParams);
            Glide.with(context).load(getImage()).apply(RequestOptions.centerCropTransform()).into(imgView);
        }
        // Every show is counted, so showing a banner repeatedly uses up its Max_Views allowance
        // checked in isOverViewLimit.
        recordView();
    }

    static String bannersFileName = "banners.dat";

    public void recordView() {
        // The whole store is loaded here and written back at the end, so the launch list kept in
        // the same file survives this update.
        SafeJsonObject jObj = SafeJsonObject.loadFromStore(AppConfig.mykaraDir, bannersFileName);
        if (jObj == null) jObj = new SafeJsonObject();
        ArrayList<SafeJsonObject> arr = jObj.readObjectList("arr");

        if (arr == null) {
            arr = new ArrayList<>();
            jObj.putSafe(arr, "arr");
        }

        // Banners without a place return before anything is written, so they never get a view
        // record.
        if (isNoPlace()) {
            return;
        }
        long id = getId();
        boolean isFound = false;
        for (SafeJsonObject e : arr) {
            // Only the first record with this banner's ID changes: its count goes up by one and
            // its time is refreshed. An unseen banner gets a new record with count 1 below.
            if (e.readInt("BannerID") == id) {
                isFound = true;
                int numOfViewed = e.readInt("NumOfViewed") + 1;
                e.putInt(numOfViewed, "NumOfViewed");
                e.putLong(System.currentTimeMillis(), "Time");
                break;
            }
        }

        if (!isFound) {
            SafeJsonObject item = new SafeJsonObject();
            item.putLong(getId(), "BannerID");
            item.putInt(1, "NumOfViewed");
            item.putLong(System.currentTimeMillis(), "Time");
            arr.add(item);
        }

        jObj.putSafe(arr, "arr");
        jObj.writeFile(AppConfig.mykaraDir, bannersFileName);
    }

    /**
     * Allows at most three launch displays in any rolling 24 hours by checking the third-newest
     * stored launch time. For example, with launches 2, 6 and 10 hours ago, the one from 10 hours
     * ago is checked and this launch is refused.
     */
    public static boolean canShowOnLaunch() {

        SafeJsonObject jObj = SafeJsonObject.loadFromStore(AppConfig.mykaraDir, bannersFileName);
        if (jObj == null) jObj = new SafeJsonObject();
        ArrayList<SafeJsonObject> arr = jObj.readObjectList("arr");
        if (arr == null) {
            arr = new ArrayList<>();
            jObj.putSafe(arr, "arr");
        }

        ArrayList<SafeJsonObject> launchTimes = jObj.readObjectList("arr_launch");
        if (launchTimes == null) {
            launchTimes = new ArrayList<>();
            jObj.putSafe(launchTimes, "arr_launch");
        }

        boolean isAllowed = true;
        int number = launchTimes.size();
        int samplingIndex = 2;

        if (number >= samplingIndex + 1) {
            long time = launchTimes.get(launchTimes.size() - 1 - samplingIndex).readLong("Time");
            isAllowed = System.currentTimeMillis() - time >= 24 * 3600_000;
        }

        // Only allowed launches are recorded, so refused attempts do not move the window. The list
        // is cut to its newest 10 entries before the new time is appended.
        if (isAllowed) {
            if (launchTimes.size() > 10) {
                ArrayList newest = new ArrayList<>();
                for (int k = launchTimes.size() - 10; k < launchTimes.size(); k++) {
                    newest.add(launchTimes.get(k));
                }
                launchTimes = newest;
            }
            SafeJsonObject obj = new SafeJsonObject();
            obj.putLong(System.currentTimeMillis(), "Time");
            launchTimes.add(obj);
            jObj.putSafe(launchTimes, "arr_launch");
            jObj.writeFile(AppConfig.mykaraDir, bannersFileName);
        }
        return isAllowed;
    }

    /**
     * A banner with no record is not over the limit. The test is strictly greater: with Max_Views
     * 3, counts 0 to 3 pass, so the banner can appear four times.
     */
    public boolean isOverViewLimit() {

        SafeJsonObject jObj = SafeJsonObject.loadFromStore(AppConfig.mykaraDir, bannersFileName);
        if (jObj == null) jObj = new SafeJsonObject();
        ArrayList<SafeJsonObject> arr = jObj.readObjectList("arr");
        if (arr == null) {
            arr = new ArrayList<>();
            jObj.putSafe(arr, "arr");
        }
        if (isNoPlace()) {
            jObj.readObjectList("arr_launch");
            return false;
        }
        boolean isOverLimit = false;
        long id = getId();
        for (SafeJsonObject item : arr) {
            if (item.readInt("BannerID") == id) {
                isOverLimit = item.readInt("NumOfViewed") > getMaxViews();
                break;
            }
        }
        return isOverLimit;
    }

    public int getCellIndex() {
        return readInt(cellIndexKey);
    }

    public Effect getEffect() {
        int effectId = getEffectId();
        return EffectManager.getInstance().findEffectById(effectId);
    }

    public int getEffectId() {
        return readInt(effectIdKey);
    }

    public int getIp5Height() {
        return readInt(ip5HeightKey);
    }

    public String getImage() {
        return readString(imageKey);
    }

    public int getMaxViews() {
        return readInt(maxViewsKey);
    }

    public String getName() {
        return readString("Name");
    }

    public String getOpenObject() {
        return readString(openObjectKey);
    }
}
