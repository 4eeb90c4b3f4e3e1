// Stand-in for Google Play services' FusedLocationProviderClient: hands the platform LocationManager's last
// known location (GPS, then network, then fused) to the callback at the requested interval.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationCallback, Handler> updates = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** An update comes each interval; an update without a known location is empty. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Handler handler = new Handler(looper);
        updates.put(callback, handler);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onLocationResult(new LocationResult(lastKnownLocation()));
                handler.postDelayed(this, request.interval);
            }
        }, request.interval);
        return Tasks.forResult(null);
    }

    /** No more updates go to the callback. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Handler handler = updates.remove(callback);
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        return Tasks.forResult(null);
    }

    private List<Location> lastKnownLocation() {
        List<Location> locations = new ArrayList<>();
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                locations.add(location);
                break;
            }
        }
        return locations;
    }
}
