/*
 * Reads the device location when constructed and keeps it current through LocationManager updates.
 * getLocation prefers the GPS provider and falls back to the network provider. It registers this
 * object as listener with a 60 s minimum interval and a 10 m minimum distance, then seeds the
 * coordinates from the provider's last known fix. onLocationChanged is the only place latitude and
 * longitude change, and getAddressLine turns the stored pair into an address line.
 */
package tr.com.telvirio.bakiyecekme.grselbakiyeekme.Model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import tr.com.telvirio.bakiyecekme.grselbakiyeekme.R;

/**
 * Cihazin konumunu GPS ya da ag saglayicisindan okur; konum yoksa koordinatlar 0.0 kalir.
 */
public class GPSTracker implements LocationListener {

    // Konum guncellemeleri icin en az sure (ms) ve mesafe (m)
    private static final long MIN_GUNCELLEME_SURESI = 60000;
    /**
     * Minimum distance in metres, passed together with the interval to requestLocationUpdates.
     */
    private static final float MIN_GUNCELLEME_MESAFESI = 10;

    /**
     * Used for the location service, the geocoder-free dialog in showSettingsAlert and the
     * settings intent. An AlertDialog needs an Activity context.
     */
    private final Context context;
    private LocationManager locationManager;
    /**
     * Becomes true once getLocation finds an enabled provider. The provider callbacks below leave
     * it unchanged.
     */
    private boolean isGPSTrackingEnabled = false;
    /**
     * Both coordinates keep their default 0.0 until the first non-null fix arrives.
     */
    private double latitude;
    private double longitude;

    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }

    private void getLocation() {
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String provider = null;
            // The network provider is used only when GPS is off. With neither provider enabled,
            // nothing is registered and the flag stays false.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            if (provider != null) {
                // The flag is set before the request, so it is already true if
                // requestLocationUpdates then throws.
                isGPSTrackingEnabled = true;
                locationManager.requestLocationUpdates(provider, MIN_GUNCELLEME_SURESI, MIN_GUNCELLEME_MESAFESI, this);
                // getLastKnownLocation may return null, and onLocationChanged ignores null, so the
                // coordinates are left as they were.
                onLocationChanged(locationManager.getLastKnownLocation(provider));
            }
        } catch (Exception e) {
            // Errors here, such as a missing location permission, are only logged; the object
            // stays usable with 0.0 coordinates.
            Log.i("GPS_KONUM_01", e.toString());
        }
    }

    public boolean getIsGPSTrackingEnabled() {
        return isGPSTrackingEnabled;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Konumun ilk adres satirini dondurur; adres bulunamazsa null.
     */
    public String getAddressLine(Context context) {
        try {
            // Uses a Turkish locale, so the address text is requested in Turkish.
            Geocoder geocoder = new Geocoder(context, new Locale("tr", "TR"));
            // Asks for at most one result for the stored coordinates; without any fix, these are
            // 0.0, 0.0.
            List<Address> adresler = geocoder.getFromLocation(latitude, longitude, 1);
            // Returns null when the list is null or empty, or when the geocoder throws.
            if (adresler != null && !adresler.isEmpty()) {
                return adresler.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            Log.i("GPS_ADRES_01", e.toString());
        }
        return null;
    }

    /**
     * Konum kapaliysa kullaniciya konum ayarlarini acmayi onerir.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.konum_ayarlari);
        builder.setMessage(R.string.konum_kapali_uyarisi)
                .setPositiveButton(R.string.ayarlar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system screen for turning location sources on.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.iptal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is ignored, so earlier coordinates survive.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    /**
     * The status and provider callbacks are empty, so turning a provider on or off changes neither
     * the coordinates nor isGPSTrackingEnabled.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
