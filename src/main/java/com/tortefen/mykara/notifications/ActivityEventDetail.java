/*
 * Hosts an EventDetailFragment for one Event. start serialises the event to JSON text under "e"
 * with the flag "bxh". onCreate parses it back into a new Event and swaps the fragment into the
 * window's content view.
 */
package com.tortefen.mykara.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tortefen.mykara.activity.BaseActivity;

import app.event3.EventDetailFragment;
import app.json.SafeJsonObject;
import app.model2.Event;

public class ActivityEventDetail extends BaseActivity {

    /**
     * event must be non-null, since its toJsonText result is what gets passed.
     */
    public static void start(Event event, boolean openBxh, Activity act) {
        Intent itn = new Intent(act, ActivityEventDetail.class);
        itn.putExtra("e", event.toJsonText());
        itn.putExtra("bxh", openBxh);

        act.startActivity(itn);
    }

    private Fragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String eventData = getIntent().getStringExtra("e");
        // Defaults to false when the extra is absent.
        boolean openBxh = getIntent().getBooleanExtra("bxh", false);

        Event item = new Event();
        item.parseFrom(SafeJsonObject.fromJsonString(eventData));

        contentFragment = EventDetailFragment.newInstance(item,openBxh, this);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replacing android.R.id.content lets the fragment fill the window without a layout of its
        // own.
        ft.replace(android.R.id.content, contentFragment, "userAssetFragment");
        ft.commit();
    }
}
