// Stand-in for Google Play services' location LocationListener: told of a new location.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
