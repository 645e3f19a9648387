/*
 * Shows the invite fragment full-screen over the content view for the Record in the static
 * inviteData, which the caller sets before starting the screen. On recreation, the fragment kept
 * by the fragment manager gets the record again instead of a second copy being added.
 */
package com.tortefen.mykara.profile.invite;

import app.invite.InviteFragment;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.model2.Record;

import com.tortefen.mykara.activity.BaseActivity;

public class InviteSemiActivity extends BaseActivity {
    private InviteFragment fragment;
    /**
     * Static, so it is not saved with the instance state and lasts only as long as the process.
     */
    public static Record inviteData;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The fragment manager restores the previously added fragment, but not its song; after
            // process death inviteData is gone too, and the screen closes.
            fragment = (InviteFragment) this.getSupportFragmentManager().findFragmentByTag("SemiFragment");
            if (inviteData == null) {
                finish();
                return;
            }
            if (fragment != null) {
                fragment.setSong(inviteData);
                return;
            }
        }
        fragment = new InviteFragment();
        fragment.setSong(inviteData);

        if (fragment != null) {
            final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            // This tag must match the one looked up on recreation.
            transaction.add(android.R.id.content, fragment, "SemiFragment");
            transaction.commit();
        }
    }


}
