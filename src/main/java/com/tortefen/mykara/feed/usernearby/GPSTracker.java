/*
 * Reads the device position once from the network or GPS provider and turns coordinates into a
 * country code or name through Geocoder. requestLocation must run first. It checks provider state,
 * registers this object for very infrequent updates, and caches the last known fix in
 * lastLocation, latitude and longitude, which the getters then return. onLocationChanged only
 * notifies the stored callback and leaves the cache unchanged. stopUpdates unregisters the
 * listener, and showSettingsDialog offers to open the system location settings. Although the class
 * extends Service, it is used as a plain object built around a caller's Context.
 */
package com.tortefen.mykara.feed.usernearby;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.tortefen.mykara.R;

import java.util.List;
import java.util.Locale;

import app.util2.AppHelper;

import app.callbacks.StatusCallback;

public class GPSTracker extends Service implements LocationListener {

    /**
     * Used for system services, permission checks, Geocoder, resources and dialogs in place of the
     * Service's own context.
     */
    private final Context context;
    protected LocationManager locationManager;
    Location lastLocation;
    /**
     * Set by requestLocation and told status 1 on each location update.
     */
    StatusCallback callback;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    /**
     * True once requestLocation has found at least one enabled provider; it stays false until
     * then.
     */
    boolean locationEnabled = false;
    public AlertDialog settingsDialog;
    double latitude;
    double longitude;

    public GPSTracker(Context context) {
        this.context = context;
    }

    public boolean isLocationEnabled() {
        return this.locationEnabled;
    }

    /**
     * Returns the country code of the first Geocoder match for the coordinates. When there is no
     * match or the lookup throws, the catch returns a single space instead.
     */
    public String getCountryCode2(double latitude, double longitude) {
        Geocoder gcd = new Geocoder(this.context, Locale.getDefault());
        try {
            List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
            Address address = null;
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
            return address.getCountryCode();
        } catch (Exception e) {
            return " ";
        }
    }

    /**
     * Does the same lookup as getCountryCode2 but returns the country name, again with a single
     * space on the same failures.
     */
    public String getCountryName2(double latitude, double longitude) {
        Geocoder gcd = new Geocoder(this.context, Locale.getDefault());
        try {
            List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
            Address address = null;
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
            return address.getCountryName();
        } catch (Exception e) {
            return " ";
        }
    }

    /**
     * Refreshes the cached latitude from lastLocation when one exists. Otherwise it returns the
     * last cached value, which is 0.0 if no fix was ever found.
     */
    public double getLatitude() {
        if (this.lastLocation != null) {
            this.latitude = this.lastLocation.getLatitude();
        }
        // return latitude
        return this.latitude;
    }

    /**
     * Returns the last known location, or null. A non-null callback replaces the stored one, while
     * a null argument keeps the previous callback.
     */
    public Location requestLocation(StatusCallback callback) {
        try {
            if (callback != null) {
                this.callback = callback;
            }
            this.locationManager = (LocationManager) this.context.getSystemService(LOCATION_SERVICE);
            // Get GPS status
            this.gpsEnabled = this.locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Get network status
            this.networkEnabled = this.locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, locationEnabled stays false and the method returns whatever
            // lastLocation already held.
            if (this.gpsEnabled || this.networkEnabled) {

                this.locationEnabled = true;

                // Check network first


                    if (this.networkEnabled) {
                        // Without coarse location permission the method returns null here, even
                        // when an earlier fix is cached.
                        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // If app does not have location service permission, return
                            return null;
                        }
                        // The minimum time of 1000*60*60*24*30 ms is 30 days and the minimum
                        // distance is 100000 metres, so the value used right away comes from
                        // getLastKnownLocation, not from an update.
                        this.locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                1000L * 60 * 60 * 24 * 30,
                                100000,
                                this);
                        if (this.locationManager != null) {
                            this.lastLocation = this.locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (this.lastLocation != null) {
                                this.latitude = this.lastLocation.getLatitude();
                                this.longitude = this.lastLocation.getLongitude();
                            }
                        }
                    }

                    // Fall back to GPS when no location was found yet
                    if (this.gpsEnabled) {
                        // GPS is queried only when the network provider gave no cached fix, either
                        // because it is disabled or because its last known location is null.
                        if (this.lastLocation == null) {
                            this.locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    1000L * 60 * 60 * 24 * 30,
                                    100000,
                                    this);
                            if (this.locationManager != null) {
                                this.lastLocation = this.locationManager
                                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (this.lastLocation != null) {
                                    this.latitude = this.lastLocation.getLatitude();
                                    this.longitude = this.lastLocation.getLongitude();
                                }
                            }
                        }
                    }

            }

        } catch (Exception e) {
            // Any failure, such as a SecurityException from the provider calls, is printed, and
            // the cached lastLocation is still returned.
            e.printStackTrace();
        }

        return this.lastLocation;
    }

    /**
     * Mirrors getLatitude for the longitude.
     */
    public double getLongitude() {
        if (this.lastLocation != null) {
            this.longitude = this.lastLocation.getLongitude();
        }
        // return longitude
        return this.longitude;
    }

    public void showSettingsDialog() {
        // Dismiss dialog if showing
        if (this.settingsDialog != null && this.settingsDialog.isShowing()) {
            this.settingsDialog.dismiss();
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);
        dialogBuilder.setTitle(this.context.getResources().getString(R.string.gps_setting_dialog_title));
        dialogBuilder.setMessage(this.context.getResources().getString(R.string.gps_setting_dialog_body));

        // On pressing Settings button
        dialogBuilder.setPositiveButton(this.context.getResources().getString(R.string.gps_setting_dialog_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings screen. Provider state is read only in
                // requestLocation, so that method has to run again to see any change made there.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                GPSTracker.this.context.startActivity(intent);
                dialog.dismiss();
            }
        });

        dialogBuilder.setNegativeButton(this.context.getResources().getString(R.string.gps_setting_dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        this.settingsDialog = dialogBuilder.create();

        // Showing Alert Message
        this.settingsDialog.show();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers create this class directly with a Context.
        return null;
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app.
     */
    public void stopUpdates() {
        // There is nothing to remove if requestLocation never obtained the LocationManager. The
        // same coarse permission check guards removeUpdates.
        if (this.locationManager != null) {
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // If app does not have location service permission, return
                return;
            }
            locationManager.removeUpdates(GPSTracker.this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The new location is not stored; the callback is only notified with status 1 and no
        // error.
        AppHelper.logError("gps: onLocationChanged");
        if (this.callback != null) {
            callback.onStatus(1, null);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        AppHelper.logError("gps: onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        AppHelper.logError("gps: onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        AppHelper.logError("gps: onStatusChanged");
    }
}
