/*
 * Shows the membership registration screen. It has three tier pages in a tabbed ViewPager, a
 * full-screen overlay that announces a successful registration, and a dialer path guarded by the
 * CALL_PHONE permission. openRegistration is the entry point, and it may first ask for the user's
 * gender through a dialog before launching the activity. onCreate builds the pager and selects the
 * page that matches the user's active subscription. The overlay FrameLayout is shared state:
 * showRegisterSuccess fills it, and both its button and the back key empty and hide it.
 */
package com.tortefen.mykara.hoivien;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tortefen.mykara.R;
import com.tortefen.mykara.activity.BaseActivity;

import app.avatar2.AvatarBinder;
import app.callbacks.StatusCallback;
import app.membership.FragmentTabAdapter;
import app.membership.GenreDialog;
import app.membership.MemberRegisterFragment;
import app.model2.UserProfile;
import v9.AppConfig;

public class ActivityDangkyHoivien extends BaseActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * The context must be an Activity when no gender is set yet, because it is cast for the
     * dialog. In that case the activity opens only if the dialog reports status 1; any other
     * status leaves the user where they are.
     */
    public static void openRegistration( final Context context )
    {
        int gender = AppConfig.getCurrentProfile().user.getGender();

        UserProfile user = AppConfig.getCurrentProfile().user;

        if( user.isGenderSet() )
        {
            user.setGender( gender );
            context.startActivity(new Intent(context, ActivityDangkyHoivien.class));
        }
        else
        {
            //gender set dialog
            new GenreDialog((Activity) context, new StatusCallback() {
                @Override
                public void onStatus( int error_code, String response) {
                    if( error_code == 1 ) {
                        Intent intent = new Intent( context, ActivityDangkyHoivien.class );
                        context.startActivity( intent );
                    }
                }
            }).show();
        }
    }

    /**
     * Builds one MemberRegisterFragment per tier and pairs types with titles by index, so both
     * arrays must keep the same length and order. This page order is also the order onCreate
     * searches when it picks the default page.
     */
    void setupPager( ViewPager viewPager){
        FragmentTabAdapter adapter = new FragmentTabAdapter( getSupportFragmentManager() );
        int types[] = new int[]{ 2000, 3000, 4000 };
        int titles[] = new int[]{ R.string.hvGold, R.string.hvPlatinum, R.string.hvDiamond };

        for(int i = 0; i < types.length; i ++ ) {
            MemberRegisterFragment fragment = new MemberRegisterFragment();
            fragment.tierId = types[ i ];
            adapter.addFragment( fragment, getString( titles[i] ) );
        }

        viewPager.setAdapter( adapter );
    }

    /**
     * Each call fills the overlay with a freshly inflated success view. AppConfig turns the
     * account level into a display name, which is formatted into the congratulation text.
     */
    public void showRegisterSuccess( int account_level )
    {
        FrameLayout overlay = findViewById( R.id.overlay );
        overlay.setVisibility( View.VISIBLE );

        // Create your view, do any customization you need
        View myView = LayoutInflater.from( this ).inflate(
                R.layout.hv_register_success, null );

        myView.findViewById( R.id.btnUnderstood ).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // Looks the overlay up again instead of capturing it. Clearing its views
                        // and hiding it matches what onBackPressed does.
                        FrameLayout overlay = findViewById( R.id.overlay );
                        overlay.removeAllViews();
                        overlay.setVisibility( View.GONE );
                    }
                });
        AvatarBinder.Companion.setupAvatarFrame( this, AppConfig.getCurrentProfile().user, myView.findViewById( R.id.avatar_frame2 ) );

        String contents = String.format( getString(R.string.hv_congratulation_detail), AppConfig.getVipLevelName( account_level ) );
        ((TextView) myView.findViewById( R.id.tvMessage ) ).setText( contents );
        overlay.addView( myView );
    }

    /**
     * Opens the dialer at once when CALL_PHONE is already granted. Otherwise it asks for the
     * permission with request code 1300, and the result handlers below open the dialer once the
     * permission is held.
     */
    public void requestCallPermission()
    {
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.CALL_PHONE ) == PackageManager.PERMISSION_GRANTED ) {

            AppConfig.openDialer( this );
        }
        else
        {
            String perms[] = new String[]{ Manifest.permission.CALL_PHONE };
            ActivityCompat.requestPermissions(
                    this, perms, 1300 );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1300) {
            if( ContextCompat.checkSelfPermission( this, Manifest.permission.CALL_PHONE ) == PackageManager.PERMISSION_GRANTED ) {
                AppConfig.openDialer( this );
            }
        } else
            super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // Checks the live permission state instead of grantResults, so a denial simply ends here
        // without opening the dialer.
        if( requestCode == 1300) {
            if( ContextCompat.checkSelfPermission( this, Manifest.permission.CALL_PHONE )
                    == PackageManager.PERMISSION_GRANTED ) {
                AppConfig.openDialer( this );
            }
        }
    }


    @Override
    public void onBackPressed() {
        FrameLayout overlay = findViewById( R.id.overlay );
        // Back closes an open success overlay first; only a second press, with the overlay gone,
        // leaves the screen.
        if( overlay.getVisibility() == View.VISIBLE )
        {
            overlay.removeAllViews();
            overlay.setVisibility( View.GONE );
        }
        else super.onBackPressed();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        enableImmersiveMode();
        setContentView( R.layout.activity_dangkyhoivien );

        findViewById( R.id.btn_back ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        } );

        applyTopMargin( R.id.include_bar );

        //set title
        View viewTopBar = findViewById( R.id.include_bar );
        TextView title = viewTopBar.findViewById( R.id.tv_title );
        title.setText( getString(R.string.hv_dangky) );

        //init viewpager
        tabLayout = findViewById( R.id.tab_layout );
        viewPager = findViewById( R.id.viewPager );
        setupPager( viewPager );
        tabLayout.setupWithViewPager( viewPager );
        // Page index to show. It stays 3 when there is no active subscription, no positive type,
        // or no matching type, and ViewPager clamps 3 to the last of the three pages. Example: a
        // subscribed type of 3000 breaks the loop at index 1, which selects the second page.
        int defaultId = 3;
        if( AppConfig.getCurrentProfile().user.isSubscriptionActive() )
        {
            int types[] = new int[]{ 2000, 3000, 4000 };

            if( AppConfig.getCurrentProfile().user.getSubscriptedType() > 0 )
                for( defaultId = 0; defaultId < types.length; defaultId ++ )
                {
                    if( AppConfig.getCurrentProfile().user.getSubscriptedType() ==
                            types[ defaultId ] )
                        break;
                }
        }
        viewPager.setCurrentItem( defaultId );
    }

}
