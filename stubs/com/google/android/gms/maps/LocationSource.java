// Stand-in for Google Maps' com.google.android.gms.maps.LocationSource: only its listener
// interface, which the app implements.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
