// Stand-in for Play services' GoogleApiClient (play-services-base): connecting always succeeds, reported
// to the callbacks on the client's handler as the real client does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Handler handler;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        handler = builder.handler;
        callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    private final Runnable connecting = this::connected;

    private void connected() {
        if (connected) return;
        connected = true;
        for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) callback.onConnected(null);
    }

    public void connect() {
        handler.post(connecting);
    }

    public void disconnect() {
        connected = false;
        handler.removeCallbacks(connecting);
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private Handler handler = new Handler(Looper.getMainLooper());

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API and the failure listener are ignored, so onConnectionFailed never runs, whereas
         * the real client connects to each added API and reports failures to its listeners.
         */
        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) { return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks callback) { callbacks.add(callback); return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }
        public Builder setHandler(Handler handler) { this.handler = handler; return this; }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
