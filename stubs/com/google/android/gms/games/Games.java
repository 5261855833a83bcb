// Stand-in for Google Play Games services (not served here): the Games API, its parts and popups.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class Games {
    public static final Api API = new Api() {
        @Override
        protected Object signIn() {
            return new GamesSession();
        }
    };

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    /**
     * The signed-in player's session of a connected client; throws IllegalStateException before
     * connect.
     */
    public static GamesSession session(GoogleApiClient client) {
        return (GamesSession) client.getSession(API);
    }

    /**
     * Sets the view that Games popups are shown over.
     */
    public static void setViewForPopups(GoogleApiClient client, View view) {
        session(client).viewForPopups = view;
    }
}
