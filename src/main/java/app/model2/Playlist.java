/*
 * Keeps a user's saved-for-later items in memory and syncs them with the server through ServerApi2
 * callbacks. reload restarts paging at offset 0. If the profile's levelSettings.total is still 0,
 * it fetches that value first. loadPage keeps requesting pages until the server reports no more,
 * then posts an event with code 21. addSong and removeSong change the local list, tell the server,
 * and report back through ResultCallback. Results arrive asynchronously, so songs is only complete
 * once the last page has come in.
 */
package app.model2;

import android.app.Activity;

import com.tortefen.mykara.BaseApplication;
import com.tortefen.mykara.R;

import java.util.ArrayList;

import app.event.ValueHolder;
import v9.AppConfig;
import org.greenrobot.eventbus.EventBus;

/**
 * Saved-for-later list that mixes Song and Record items. loadedCount is the offset for the
 * next page during a reload.
 */
public class Playlist extends BaseModel {
    private int loadedCount = 0;

    public int total;
    public ArrayList<BaseModel> songs = new ArrayList<>();
    public ArrayList<BaseModel> queue = new ArrayList<>();

    //region Primary functions
    public ArrayList<Record> getCollections() {
        // Returns only the Record entries and clears featUsers on each one in place, so the
        // objects kept in songs lose it too.
        ArrayList<Record> performances = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            if (!(songs.get(i) instanceof Record))
                continue;

            Record pf = (Record) songs.get(i);
            if (pf.featUsers != null && pf.featUsers.size() > 0) {
                pf.featUsers = null;
            }

            performances.add((Record) songs.get(i));
        }
        return performances;
    }

    /**
     * Filters songs down to the Song entries in list order, without changing them.
     */
    public ArrayList<Song> getSongs() {
        ArrayList<Song> onlySongs = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            if (!(songs.get(i) instanceof Song))
                continue;
            onlySongs.add((Song) songs.get(i));
        }

        return onlySongs;
    }

    public void reload(Activity context) {
        loadedCount = 0;

        // A zero total is treated as not yet loaded, so it is fetched before the first page.
        if (AppConfig.getCurrentProfile().levelSettings.total == 0) {
            ServerApi2.fetchRevision(context, new ModeCallback() {
                @Override
                public void onModeLoaded(int userMode) {
                    AppConfig.getCurrentProfile().levelSettings.total = userMode;

                    // Uses offset 0 because loadedCount was just reset.
                    loadPage(context, 0);
                }
            });
        } else {
            loadPage(context, loadedCount);
        }
    }

    private void loadPage(Activity context, int offset) {
        ServerApi2.fetchSingLater(context, offset, new PageCallback() {
            @Override
            public void onPage(ArrayList<BaseModel> currentSongs, boolean hasMore, String errorCode) {
                // A non-null errorCode ends paging silently, leaving songs with whatever pages had
                // already arrived.
                if (errorCode == null) {
                    if (currentSongs.size() > 0) {
                        // The old list is cleared only when the first page brings items, so an
                        // empty first page keeps the previous contents.
                        if (offset == 0) {
                            songs.clear();

                        }
                        loadedCount += currentSongs.size();
                        songs.addAll(currentSongs);

                    }

                    // Each next request uses the running loadedCount as its offset. With pages of
                    // 20, the calls go 0, 20, 40 and so on until hasMore is false.
                    if (hasMore)
                        loadPage(context, loadedCount);
                    else {
                        // The completion event is posted only when the list ends up non-empty.
                        if (songs.size() > 0) {
                            EventBus.getDefault().post(new ValueHolder(21));
                        }
                    }
                }
            }
        });
    }
    //endregion

    //region Actions
    public void removeSong(Activity context, BaseModel song, ResultCallback resultCallback) {
        if (song == null)
            return;

        // The item is removed locally before the server answers, and it is not put back if the
        // request fails.
        songs.remove(song);

        ServerApi2.saveForLater(context, song, false, new ResultCallback() {
            @Override
            public void onResult(boolean hasMore, String errorCode) {
                // Always passes false as the first argument, so only errorCode tells success from
                // failure.
                if (resultCallback != null)
                    resultCallback.onResult(false, errorCode);
            }
        });
    }

    public void addSong(Activity activity, BaseModel song, ResultCallback resultCallback) {
        if (song == null) {
            if (resultCallback != null) {
                resultCallback.onResult(false, BaseApplication.getInstance().getString(R.string.invalid_song_singlater));
            }
            return;
        }

        // Skip if the song is already existed
        boolean updateRanking = false;
        if (song instanceof Song) {
            for (int i = 0; i < songs.size(); i++) {
                if (!(songs.get(i) instanceof Song))
                    continue;

                if (((Song) songs.get(i)).isSameSong((Song) song)) {
                    songs.remove(i);
                    songs.add(0, song);
                    updateRanking = true;
                    break;
                }
            }
        } else if (song instanceof Record) {
            for (int i = 0; i < songs.size(); i++) {
                if (!(songs.get(i) instanceof Record))
                    continue;
                if (((Record) songs.get(i)).isSamePerformance((Record) song)) {
                    songs.remove(i);
                    songs.add(0, song);

                    updateRanking = true;
                    break;
                }
            }

        }

        // The first argument is true only for this local reorder.
        if (updateRanking) {
            if (resultCallback != null) {
                resultCallback.onResult(true, null);
            }
        } else {
            ServerApi2.saveForLater(activity, song, true, new ResultCallback() {
                @Override
                public void onResult(boolean hasMore, String errorCode) {
                    // A new item is added to the front, and event code 6 is posted, only after the
                    // server accepts it.
                    if (errorCode == null) {
                        EventBus.getDefault().post(new ValueHolder(6, song));
                        songs.add(0, song);
                    }

                    if (resultCallback != null)
                        resultCallback.onResult(false, errorCode);
                }
            });
        }
    }
    //endregion

    //region Declarations
    public interface PageCallback {
        public void onPage(ArrayList<BaseModel> songs, boolean hasMore, String errorCode);
    }

    public interface ResultCallback {
        public void onResult(boolean success, String errorCode);
    }

    public interface ModeCallback {
        public void onModeLoaded(int mode);
    }
    //endregion
}
