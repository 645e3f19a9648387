/*
 * Builds the flat mission list from a plist dictionary and hands it to the view. load picks the
 * bean or experience data from AppConfig by the view's activity type, and stores the user's
 * matching balance in mode. loadMissions then adds one summary item carrying that balance and the
 * joined level tables, followed by three section headers, each followed by its tasks. The items
 * are marked level 0, 1 and 2. Tasks that the current profile reports as exhausted are flagged
 * hidden rather than left out.
 */
package app.norbezo;

import android.content.Context;

import com.tortefen.mykara.R;

import app.item.ItemData;
import app.model2.UserProfile;
import v9.AppConfig;
import app.system.AppUtils;

import java.util.ArrayList;
import java.util.List;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

public class NorbeZoPresenter implements Presenter {
    private Context context;
    private UserProfile userProfile;
    private List<ItemData> missionsA;
    private List<ItemData> missionsB;
    private List<ItemData> missionsC;
    private List<ItemData> missions;
    /**
     * Holds the user's beans or exps, set in load before loadMissions copies it into the summary
     * item.
     */
    private int mode;
    NorbeZoView view;

    public NorbeZoPresenter(NorbeZoView norbeZoView, UserProfile userProfile) {
        this.view = norbeZoView;
        this.context = norbeZoView.getContext();
        this.userProfile = userProfile;
        this.missionsA = new ArrayList<>();
        this.missionsB = new ArrayList<>();
        this.missionsC = new ArrayList<>();
        this.missions = new ArrayList<>();
    }

    // Summary item first, then the new-bee, daily and achievement sections, each under a header.
    private void loadMissions(NSDictionary kiemDauData) {
        int i;
        // HowToEarn must exist and have at least one entry; entry 0 supplies both the summary item
        // and its Levels table.
        NSArray howToEarn = (NSArray) kiemDauData.get("HowToEarn");
        ItemData summary = new ItemData((NSDictionary) howToEarn.objectAtIndex(0));
        summary.value = mode;
        summary.level = 0;
        NSArray levels = (NSArray) ((NSDictionary) howToEarn.objectAtIndex(0)).get("Levels");
        // Levels [{Title:"A",Value:10},{Title:"B",Value:20}] gives category "A\nB" and group
        // "10\n20"; without Levels, both keep what the dictionary constructor set.
        if (levels != null && levels.count() > 0) {
            StringBuilder titles = new StringBuilder();
            StringBuilder values = new StringBuilder();
            for (i = 0; i < levels.count(); i++) {
                NSDictionary configGroup = (NSDictionary) levels.objectAtIndex(i);
                // A newline is added only once the builder holds text, so the joined string has no
                // leading separator.
                if (titles.toString().equals("")) {
                    titles.append(AppUtils.getString(configGroup, "Title", ""));
                } else {
                    titles.append("\n" + AppUtils.getString(configGroup, "Title", ""));
                }
                if (values.toString().equals("")) {
                    values.append("" + AppUtils.getInt(configGroup, "Value", 0));
                } else {
                    values.append("\n" + AppUtils.getInt(configGroup, "Value", 0));
                }
            }
            summary.category = titles.toString();
            summary.group = values.toString();
        }
        this.missions.add(summary);
        ItemData header = new ItemData();
        header.name = this.context.getString(R.string.mission_new_bee);
        // Level 1 marks a section header, as opposed to 0 for the summary and 2 for tasks.
        header.level = 1;
        this.missions.add(header);
        // NewBeeTasks, DailyTasks and ArchivementDay must all be present, since a missing key
        // gives null and count() would throw; headers are added even when a section is empty.
        NSArray newBeeTasks = (NSArray) kiemDauData.get("NewBeeTasks");
        if (newBeeTasks.count() > 0) {
            for (i = 0; i < newBeeTasks.count(); i++) {
                ItemData task = new ItemData((NSDictionary) newBeeTasks.objectAtIndex(i));
                task.level = 2;
                // Exhaustion is looked up in the current profile by the task's type; exhausted
                // tasks stay in the list, only flagged.
                task.hidden = AppConfig.getCurrentProfile().getTask(task.type).isExhausted();
                this.missions.add(task);
            }
        }
        header = new ItemData();
        header.name = this.context.getString(R.string.mission_daily);
        header.level = 1;
        this.missions.add(header);
        NSArray dailyTasks = (NSArray) kiemDauData.get("DailyTasks");
        if (dailyTasks.count() > 0) {
            for (i = 0; i < dailyTasks.count(); i++) {
                ItemData task = new ItemData((NSDictionary) dailyTasks.objectAtIndex(i));
                task.level = 2;
                task.hidden = AppConfig.getCurrentProfile().getTask(task.type).isExhausted();
                this.missions.add(task);
            }
        }
        header = new ItemData();
        header.name = this.context.getString(R.string.mission_achievement);
        header.level = 1;
        this.missions.add(header);
        NSArray archivementDay = (NSArray) kiemDauData.get("ArchivementDay");
        if (archivementDay.count() > 0) {
            for (int index = 0; index < archivementDay.count(); index++) {
                ItemData task = new ItemData((NSDictionary) archivementDay.objectAtIndex(index));
                task.level = 2;
                task.hidden = AppConfig.getCurrentProfile().getTask(task.type).isExhausted();
                this.missions.add(task);
            }
        }
        // The view receives the presenter's own list object.
        this.view.showMissions(this.missions);
    }

    @Override
    public void load() {
        // Type 0 selects beans; any other value selects experience.
        if (view.getActivityType() == 0) {
            mode = userProfile.beans;
            loadMissions(AppConfig.kiemDauData);
        } else {
            this.mode = this.userProfile.exps;
            loadMissions(AppConfig.experienceData);
        }
    }
}
