/*
 * Hosts one GiftWebFragment, with the event, key and mode passed in through static fields instead
 * of Intent extras. launch or launchWithData fill those fields and start the activity. onCreate
 * reads the fields once, builds the fragment and then clears them, so each launch is consumed by
 * exactly one fresh onCreate. Back presses first let a WebViewFragment on top handle them, then
 * pop the back stack, and only then fall back to the default handling; activity results and
 * permission results are forwarded to the hosted fragment.
 */
package com.tortefen.mykara.eventroom_newstyle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.gift.GiftWebFragment;
import app.model2.Event;

import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;
import com.tortefen.mykara.fragment.WebViewFragment;

public class ActivityEventWeb extends BaseActivity {
    /**
     * Stores the arguments in the static fields before starting the activity. onCreate consumes
     * and clears them, so the values last only until the new instance is created.
     */
    public static void launch(String contentKey, Event data, int mode, Activity activity) {
        Intent intent = new Intent(activity, ActivityEventWeb.class);
        eventData = data;
        eventKey = contentKey;
        eventLabel = eventLabel;
        eventMode = mode;
        activity.startActivity(intent);
    }

    /**
     * Same as launch but without a key, so eventKey keeps whatever it held, which is null after a
     * previous onCreate has cleared it.
     */
    public static void launchWithData(Event data, int mode, Activity activity) {
        Intent intent = new Intent(activity, ActivityEventWeb.class);
        eventData = data;
        eventMode = mode;
        activity.startActivity(intent);
    }

    /**
     * Hand-off fields shared by all instances. They are not saved with instance state, so on
     * recreation onCreate relies on the restored fragment instead.
     */
    static String eventKey;
    static String eventLabel;
    static Event eventData;
    static int eventMode;

    /**
     * Pops the top back stack entry when more than one entry is stacked; with one entry or none it
     * falls through to the default back handling. The top fragment is found by using the back
     * stack count as an index into the fragment list, so a count of 2 takes index 1.
     */
    public void popFragment() {
        FragmentManager man = getSupportFragmentManager();
        int num = getSupportFragmentManager().getBackStackEntryCount();
        if (num > 0) {
            Fragment page = man.getFragments().get(num - 1);

            if (num > 1) {
                getSupportFragmentManager().popBackStack(page.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }
        }

        super.onBackPressed();
    }

    private GiftWebFragment eventFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        eventFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Works like popFragment, but a WebViewFragment on top first gets handleBackPressed, and a
     * true result consumes the press there.
     */
    @Override
    public void onBackPressed() {
        FragmentManager man = getSupportFragmentManager();
        int num = getSupportFragmentManager().getBackStackEntryCount();
        if (num > 0) {
            Fragment page = man.getFragments().get(num - 1);
            if (page instanceof WebViewFragment) {
                boolean ok = ((WebViewFragment) page).handleBackPressed();
                if (ok)
                    return;
            }
            if (num > 1) {
                getSupportFragmentManager().popBackStack(page.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_no_actionbar);

        // On recreation the fragment manager has already restored the tagged fragment, so it is
        // reused and no second one is added, even though the static fields may be empty.
        if (savedInstanceState != null) {
            eventFragment = (GiftWebFragment) getSupportFragmentManager().findFragmentByTag("eventFragment");
            if (eventFragment != null)
                return;
        }

        // Without event data there is nothing to show, so the activity closes itself.
        if (eventData == null) {
            finish();
            return;
        }

        eventFragment = GiftWebFragment.newInstance(eventKey, eventMode, eventData);

        // Clears the hand-off fields right after use so that a later launch cannot pick up stale
        // values.
        eventMode = 0;
        eventData = null;
        eventKey = null;
        eventLabel = null;

        if (eventFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, eventFragment, "eventFragment");
            // Adding the transaction to the back stack lets onBackPressed count this entry; while
            // it is the only entry, the default back handling runs.
            transaction.addToBackStack("eventFragment");
            transaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to the hosted fragment as well.
        eventFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
