/*
 * Keeps the show requests fetched from the server and hands them out in rotation. A per-user
 * counts file records how often each request was viewed, and requests that reach their
 * Max_One_Views are skipped. When the next listed request is not available, a local free request
 * is made instead, limited by "cmh.dat" to five per day and one per hour. Both stores load when
 * the singleton is built, so the current profile and data directory must be ready before
 * getInstance.
 */
package app.model2;

import android.app.Activity;

import com.tortefen.mykara.R;

import app.json.SafeJsonObject;
import v9.AppConfig;
import app.util.NetworkUtils;

import java.util.ArrayList;

public class ShowRequestManager {
    private static volatile ShowRequestManager instance;
    ShowRequest currentRequest;
    private ArrayList<ShowRequest> requests = new ArrayList<>();
    boolean isLoading = false;
    /**
     * The counts file name includes the user ID, so each profile keeps its own counts. Field
     * initializers run before the constructor, so both stores exist when checkReset runs.
     */
    private SafeJsonObject countsStore = SafeJsonObject.loadFromStore(AppConfig.dataDir, getCacheFileName());
    private SafeJsonObject lastTimeStore = SafeJsonObject.loadFromStore(AppConfig.dataDir, "cmh.dat");

    private ShowRequestManager() {
        checkReset();
    }

    private ShowRequest createFreeRequest() {

        ShowRequest fr = new ShowRequest();
        fr.entryType = 10;
        fr.showInSeconds = 30;
        fr.user = AppConfig.getCurrentProfile().user;

        // Minimum interval between free requests: one hour
        long minNeededInSeconds = 3600;
        // Số lượng đã gửi trong ngày
        int countSent = lastTimeStore.readInt("count");
        // isLoading is set here even when the limits then refuse, and only a successful server
        // load clears it. So after any call that reaches this point, no free request is made until
        // the next load succeeds.
        if (isLoading)
            return null;

        isLoading = true;
        if (countSent < 5) {
            // fetch last showtime
            long lastTime = lastTimeStore.readLongOr("lastTime", 0L);
            long nowTime = System.currentTimeMillis();

            // For example, a last free request 3,000 seconds ago is refused. At 3,600 seconds or
            // more, the time and count are updated and saved before the request is returned.
            if ((nowTime - lastTime) / 1000 >= minNeededInSeconds) {
                lastTimeStore.putLong(nowTime, "lastTime");
                lastTimeStore.putInt(countSent + 1, "count");
                saveLimits();
                return fr;
            }
        }
        return null;
    }

    public static synchronized ShowRequestManager getInstance() {
        if (instance == null) {
            instance = new ShowRequestManager();
        }
        return instance;
    }

    /**
     * On a new day the count goes back to 0 and "time" is stored in seconds. "lastTime" is in
     * milliseconds and is not reset, so the one-hour gap still applies across midnight.
     */
    private void checkReset() {
        long todayTime = AppConfig.getStartOfDaySeconds();
        long lastSavedTime = lastTimeStore.readLong("time");
        if (lastSavedTime < todayTime) {
            lastTimeStore.putLong(System.currentTimeMillis() / 1000, "time");
            lastTimeStore.putInt(0, "count");
            saveLimits();
        }
    }

    private void saveLimits() {
        lastTimeStore.writeFile(AppConfig.dataDir, "cmh.dat");
    }

    private void saveCounts() {
        countsStore.writeFile(AppConfig.dataDir, getCacheFileName());
    }

    /**
     * Requests are matched by ID, so on a reload the first copy stays and a newer copy with the
     * same ID is ignored.
     */
    public void addRequest(ShowRequest item) {
        boolean isAdded = false;
        for (ShowRequest t : requests) {
            if (t.getId() == item.getId()) {
                isAdded = true;
                break;
            }
        }
        if (!isAdded)
            requests.add(item);
    }

    String getCacheFileName() {
        return String.format("cmh_%d.dat", AppConfig.getCurrentProfile().user.getId());
    }

    public void loadRequests(Activity activity, boolean useCache, ShowRequestCallback callback) {

        if (NetworkUtils.isNetworkAvailable(activity)) {
            checkReset();
            ServerApi2.getShowRequests(activity, new ServerApi2.ResultCallback() {
                @Override
                public void onSuccess(int code, Object object) {

                    isLoading = false;
                    ArrayList<ShowRequest> arr = (ArrayList<ShowRequest>) object;
                    for (Object item : arr) {
                        if (item instanceof ShowRequest) {
                            ShowRequest req = (ShowRequest) item;

                            // Used-up requests are not added, but ones added earlier stay in the
                            // list; the callback receives the manager's own list.
                            if (isAvailable(req)) {
                                addRequest(req);
                            }
                        }
                    }
                    callback.onLoaded(requests);
                }

                @Override
                public void onError(int code, String message) {
                    callback.onError(message);
                }
            });

        } else
            callback.onError(activity.getString(R.string.message_network_error));

    }

    public void reportRequest(Activity activity, ShowRequest item, int status) {
        if (item == null)
            return;

        // Status 0 counts as a view and is saved locally even when offline. Free requests have no
        // ID (0), so they are never reported to the server.
        if (status == 0) {
            // increase viewed count
            int countViewed = countsStore.readInt(item.getId() + "");
            countViewed += 1;
            countsStore.putInt(countViewed, item.getId() + "");
            saveCounts();

        }
        if (NetworkUtils.isNetworkAvailable(activity) && item.getId() > 0)
            ServerApi2.sendMessage(activity, item, status, new ServerApi2.StatusCallback() {
                @Override
                public void onResult(int code, String message) {

                }
            });
    }

    /**
     * Steps one past the current request and wraps around, so with three requests and the current
     * one at index 2, the next is index 0. If the current request is not in the list, the step
     * starts from 0, so index 0 is skipped. Only that one request is checked before falling back
     * to a free request.
     */
    public ShowRequest getNextRequest() {

        // Tìm request tiếp theo còn lượt hiển thị.
        ShowRequest res = null;

        if (requests.size() > 0) {
            int curIndex = 0;
            if (currentRequest != null) {
                curIndex = requests.indexOf(currentRequest);
                if (curIndex == -1) {
                    curIndex = 0;
                }
            }

            // Hiển thị tiếp theo
            curIndex++;
            if (curIndex >= requests.size())
                curIndex = 0;

            if (curIndex < requests.size()) {
                currentRequest = requests.get(curIndex);
                if (isAvailable(currentRequest)) {
                    res = currentRequest;
                }

            }
        }

        // currentRequest becomes the free request even when that is null; rotation then restarts
        // from index 1.
        if (res == null) {
            currentRequest = createFreeRequest();
            res = currentRequest;
        }
        return res;
    }

    /**
     * Counts are keyed by the ID as text, for example "42". With Max_One_Views 0 or missing, a
     * request is never available; with 2, it passes at counts 0 and 1.
     */
    public boolean isAvailable(ShowRequest req) {
        int loaded = countsStore.readInt(req.getId() + "");
        return loaded < req.maxOneViews;
    }

    public interface ShowRequestCallback {
        void onLoaded(ArrayList<ShowRequest> arr);

        void onError(String message);
    }
}
