/*
 * Stand-in for Google Play services' GoogleApiClient, the legacy client of Play Games: the
 * play-services-games library is not served by a registry here, and sign-in is a service that is
 * not rebuilt. The client connects when the Play services package is installed and a Google account
 * is on the device; otherwise it fails with the screen that fixes it (install Play services, or
 * pick an account). Its callbacks come on the main thread, as the service's do.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context.getApplicationContext());
        }

        public Builder addApiIfAvailable(Api api, Scope... scopes) {
            client.apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final List<Api> apis = new ArrayList<Api>();
    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Account account;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public void connect() {
        main.post(new Runnable() {
            @Override
            public void run() {
                ConnectionResult failure = tryConnect();
                if (failure == null) {
                    for (ConnectionCallbacks c : callbacks) {
                        c.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener l : failedListeners) {
                        l.onConnectionFailed(failure);
                    }
                }
            }
        });
    }

    private ConnectionResult tryConnect() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GoogleApiAvailability.GMS_PACKAGE));
            return new ConnectionResult(ConnectionResult.SERVICE_MISSING, resolution(install), "Google Play services is missing");
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 0) {
            Intent pick = AccountManager.newChooseAccountIntent(null, null, new String[]{GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution(pick), "sign in required");
        }
        account = accounts[0];
        return null;
    }

    private PendingIntent resolution(Intent intent) {
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public void disconnect() {
        account = null;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return account != null;
    }

    public boolean hasConnectedApi(Api api) {
        return isConnected() && apis.contains(api);
    }

    /** The stand-in's own: the signed-in account's name, null while not connected. */
    public String getAccountName() {
        return account == null ? null : account.name;
    }
}
