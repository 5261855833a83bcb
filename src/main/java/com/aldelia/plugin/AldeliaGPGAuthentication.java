/*
 * Builds a Play Games client on the given context and connects it in the constructor, so
 * connecting starts as soon as AldeLia creates this plugin. isConnected and getAPI both go to that
 * one client.
 */
package com.aldelia.plugin;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Holds the Play Games client that the other Play Games plugins work through, and signs the player
 * in when it is created.
 */
public class AldeliaGPGAuthentication extends AldeliaGPGBase {
    private final GoogleApiClient mClient;

    public AldeliaGPGAuthentication(Context context) {
        super(context);
        mClient = new GoogleApiClient.Builder(context).addApi(Games.API).build();
        mClient.connect();
    }

    @Override
    public boolean isConnected() {
        return mClient.isConnected();
    }

    /**
     * The client that every Games call takes.
     */
    public GoogleApiClient getAPI() {
        return mClient;
    }
}
