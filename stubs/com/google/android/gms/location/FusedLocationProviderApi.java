// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi.
// There is no fused provider here: a request is handed on to the platform LocationManager (GPS for
// high accuracy, the network provider otherwise) on the calling thread's looper, and each fix it
// reports reaches the app's listener until the request's number of updates is used up or the
// client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        // Any client is accepted here, connected or not; Play services throws
        // IllegalStateException when the client has not connected yet.
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        PlatformListener platformListener =
                new PlatformListener(locationManager, client, listener, request.getNumUpdates());
        client.addDisconnectAction(platformListener);
        // The fastest interval is not passed on and the minimum distance is 0, so only the
        // platform paces fixes; the fused provider also delivers them no closer together than the
        // fastest interval.
        locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, platformListener);
    }

    /**
     * Forwards the platform's fixes to the app's listener. Run as the client's disconnect action,
     * it stops the platform updates.
     */
    private static class PlatformListener implements android.location.LocationListener, Runnable {
        private final LocationManager locationManager;
        private final GoogleApiClient client;
        private final LocationListener listener;
        private int remaining;

        PlatformListener(LocationManager locationManager, GoogleApiClient client,
                         LocationListener listener, int numUpdates) {
            this.locationManager = locationManager;
            this.client = client;
            this.listener = listener;
            this.remaining = numUpdates;
        }

        @Override
        public void run() {
            locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (remaining <= 0) {
                return;
            }
            remaining--;
            if (remaining == 0) {
                locationManager.removeUpdates(this);
                client.removeDisconnectAction(this);
            }
            listener.onLocationChanged(location);
        }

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
}
