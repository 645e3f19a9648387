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
        // Levels: 0 is the summary item, 1 a section header, 2 a task.
        int i;
        // HowToEarn must exist and hold at least one group, or this throws.
        NSArray howToEarn = (NSArray) kiemDauData.get("HowToEarn");
        ItemData itemData = new ItemData((NSDictionary) howToEarn.objectAtIndex(0));
        // The user's current bean or exp count, so load() must set mode first.
        itemData.value = mode;
        itemData.level = 0;
        NSArray levels = (NSArray) ((NSDictionary) howToEarn.objectAtIndex(0)).get("Levels");
        // Levels is optional; without it category and group stay as the config built them.
        if (levels != null && levels.count() > 0) {
            StringBuilder stringBuilder1 = new StringBuilder();
            StringBuilder stringBuilder2 = new StringBuilder();
            // Titles and values are joined line by line in the same order: [{A,10},{B,20}] gives
            // "A\nB" and "10\n20".
            for (i = 0; i < levels.count(); i++) {
                NSDictionary configGroup = (NSDictionary) levels.objectAtIndex(i);
                if (stringBuilder1.toString().equals("")) {
                    stringBuilder1.append(AppUtils.getString(configGroup, "Title", ""));
                } else {
                    stringBuilder1.append("\n" + AppUtils.getString(configGroup, "Title", ""));
                }
                if (stringBuilder2.toString().equals("")) {
                    stringBuilder2.append("" + AppUtils.getInt(configGroup, "Value", 0));
                } else {
                    stringBuilder2.append("\n" + AppUtils.getInt(configGroup, "Value", 0));
                }
            }
            itemData.category = stringBuilder1.toString();
            itemData.group = stringBuilder2.toString();
        }
        // Headers are added even when their section turns out empty.
        this.missions.add(itemData);
        ItemData itemData1 = new ItemData();
        itemData1.name = this.context.getString(R.string.mission_new_bee);
        itemData1.level = 1;
        this.missions.add(itemData1);
        // NewBeeTasks, DailyTasks and ArchivementDay must all be present, since size() is called
        // on them directly.
        NSArray newBeeTasks = (NSArray) kiemDauData.get("NewBeeTasks");
        if (newBeeTasks.count() > 0) {
            for (i = 0; i < newBeeTasks.count(); i++) {
                ItemData itemData2 = new ItemData((NSDictionary) newBeeTasks.objectAtIndex(i));
                itemData2.level = 2;
                // Completed tasks are still listed, only flagged hidden.
                itemData2.hidden = AppConfig.getCurrentProfile().getTask(itemData2.type).isExhausted();
                this.missions.add(itemData2);
            }
        }
        itemData1 = new ItemData();
        itemData1.name = this.context.getString(R.string.mission_daily);
        itemData1.level = 1;
        this.missions.add(itemData1);
        NSArray dailyTasks = (NSArray) kiemDauData.get("DailyTasks");
        if (dailyTasks.count() > 0) {
            for (i = 0; i < dailyTasks.count(); i++) {
                ItemData itemData2 = new ItemData((NSDictionary) dailyTasks.objectAtIndex(i));
                itemData2.level = 2;
                itemData2.hidden = AppConfig.getCurrentProfile().getTask(itemData2.type).isExhausted();
                this.missions.add(itemData2);
            }
        }
        itemData1 = new ItemData();
        itemData1.name = this.context.getString(R.string.mission_achievement);
        itemData1.level = 1;
        this.missions.add(itemData1);
        NSArray archivementDay = (NSArray) kiemDauData.get("ArchivementDay");
        if (archivementDay.count() > 0) {
            for (int i2 = 0; i2 < archivementDay.count(); i2++) {
                ItemData itemData2 = new ItemData((NSDictionary) archivementDay.objectAtIndex(i2));
                itemData2.level = 2;
                itemData2.hidden = AppConfig.getCurrentProfile().getTask(itemData2.type).isExhausted();
                this.missions.add(itemData2);
            }
        }
        this.view.showMissions(this.missions);
    }

    @Override
    public void load() {
        if (view.getActivityType() == 0) {
            // mode must be set before loadMissions, which copies it into the summary item.
            mode = userProfile.beans;
            // Beans use kiemDauData; any other type uses experienceData.
            loadMissions(AppConfig.kiemDauData);
        } else {
            this.mode = this.userProfile.exps;
            loadMissions(AppConfig.experienceData);
        }
    }
}
