// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. There is
// no Play services app to bind to: connect() succeeds on the main looper (onConnected), and
// disconnect() drops the location requests made through this client, as the real client does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<Runnable> disconnectActions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        List<Runnable> actions = new ArrayList<>(disconnectActions);
        disconnectActions.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Not a Play services member: lets the stand-in location API undo its requests when this
     * client disconnects.
     */
    public void addDisconnectAction(Runnable action) {
        disconnectActions.add(action);
    }

    /**
     * Not a Play services member: the counterpart of addDisconnectAction for a request that ended
     * by itself.
     */
    public void removeDisconnectAction(Runnable action) {
        disconnectActions.remove(action);
    }

    /**
     * onConnectionSuspended is never called in this stub; a Play services client calls it when its
     * connection to the service is lost.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        // Connecting never fails here, so the listener is never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        // Every API the app adds is served by the stand-ins without further set-up.
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * This stub builds even with no API added, while the Play services builder throws
         * IllegalArgumentException asking for at least one addApi().
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
