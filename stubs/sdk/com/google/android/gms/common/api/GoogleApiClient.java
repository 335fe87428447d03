// Stand-in for Play services' GoogleApiClient (Play services are not served and can't run here): the
// local services are always there, so an auto-managed client is connected as soon as it is built.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {

    private final Context context;
    private boolean connected;

    private GoogleApiClient(Context context, boolean connected) {
        this.context = context;
        this.connected = connected;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return false;
    }

    public void disconnect() {
        connected = false;
    }

    /**
     * This leaves the client connected; the SDK's stopAutoManage also disconnects it.
     */
    public void stopAutoManage(FragmentActivity activity) {
    }

    /** A connected client tells the callbacks at once. */
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (connected) callbacks.onConnected(null);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private boolean autoManage;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener listener) {
            autoManage = true;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            // Without enableAutoManage, this client is never connected.
            return new GoogleApiClient(context, autoManage);
        }
    }
}
