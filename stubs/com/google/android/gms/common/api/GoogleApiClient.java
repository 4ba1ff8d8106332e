// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.android.gms.tapandpay.WalletStandIn;

/** A client whose connection succeeds or fails as {@link WalletStandIn} is set up. */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** Adds an API; every API is available here. */
        public Builder addApi(Api api) {
            return this;
        }

        /** Builds a disconnected client. */
        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected;
    private volatile boolean connecting;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    /** The context given to the builder. */
    public Context getContext() {
        return context;
    }

    /** Registers connection callbacks. */
    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.add(callback);
    }

    /** Registers a connection-failed listener. */
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    /** True when connected. */
    public boolean isConnected() {
        return connected;
    }

    /** True while a connect is pending. */
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Connects asynchronously on the main looper: calls onConnected(null) on every callback, or,
     * while {@link WalletStandIn#setConnectionError} holds an error, onConnectionFailed on every
     * listener. Does nothing while connected or connecting.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) {
                return; // disconnected meanwhile
            }
            connecting = false;
            ConnectionResult error = WalletStandIn.connectionResult(context);
            if (error == null) {
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(error);
                }
            }
        });
    }

    /** Disconnects, dropping any pending connect. */
    public void disconnect() {
        connected = false;
        connecting = false;
    }
}
