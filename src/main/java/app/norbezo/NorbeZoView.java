/*
 * Lets the presenter read the activity type and context, and receive the mission list.
 */
package app.norbezo;

import android.content.Context;

import app.item.ItemData;

import java.util.List;

public interface NorbeZoView {
    void showMissions(List<ItemData> missions);

    int getActivityType();

    Context getContext();
}
