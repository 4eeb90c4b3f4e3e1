// Stand-in for Google Play services' CameraUpdate: a camera move for GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition camera, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
