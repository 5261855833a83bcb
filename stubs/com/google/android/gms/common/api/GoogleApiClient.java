// Stand-in for Google Play Games services (not served here): the client, signed in on connect.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A client of the added APIs; connect signs the player in to each of them.
 */
public class GoogleApiClient {
    public static class Builder {
        private final ArrayList<Api> mApis = new ArrayList<Api>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mApis);
        }
    }

    private final List<Api> mApis;
    private final HashMap<Api, Object> mSessions = new HashMap<Api, Object>();
    private boolean mConnected;

    private GoogleApiClient(List<Api> apis) {
        mApis = apis;
    }

    /**
     * Connects at once, before returning, unlike Play services, whose connect is asynchronous and
     * reports success later through a callback.
     */
    public void connect() {
        for (Api api : mApis) {
            mSessions.put(api, api.signIn());
        }
        mConnected = true;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * The signed-in session of an added API; throws IllegalStateException before connect.
     */
    public Object getSession(Api api) {
        if (!mConnected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return mSessions.get(api);
    }
}
