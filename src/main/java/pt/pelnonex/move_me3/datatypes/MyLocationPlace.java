/*
 * Place fixed to the user's position: id 0, empty strings, GPSCoordinates type, with latitude
 * stored in coordX and longitude in coordY.
 */
package pt.pelnonex.move_me3.datatypes;

import com.google.android.gms.maps.model.LatLng;

public class MyLocationPlace extends Place {

    public MyLocationPlace(String name, LatLng user_location) {
        super(0L, name, "", TypeOfPlace.GPSCoordinates, user_location.latitude, user_location.longitude, "");
    }

    public void updateLocation(LatLng user_location){
        // Overwrites the inherited coordinates in place, keeping the same latitude-to-coordX,
        // longitude-to-coordY mapping.
        coordX = user_location.latitude;
        coordY = user_location.longitude;
    }
}
