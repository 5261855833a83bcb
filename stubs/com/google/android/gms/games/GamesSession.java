// Stand-in for Google Play Games services (not served here): the signed-in player's state on the
// Games server, kept in memory and read at sign-in from the game's console data, play-games.json.
package com.google.android.gms.games;

import android.net.Uri;
import android.view.View;

import com.google.android.gms.games.achievement.Achievement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Scanner;

/**
 * One signed-in player: the game's achievements in their state for that player, and the player's
 * submitted scores on each of the game's leaderboards.
 */
public class GamesSession {
    public final String playerName;
    /** Null for a player without an avatar. */
    public Uri playerIconImageUri;
    public Uri playerHiResImageUri;
    /** By achievement id, in the console's order. */
    public final LinkedHashMap<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
    /** By leaderboard id: each submitted score with its time, {raw score, timestamp millis}. */
    public final HashMap<String, ArrayList<long[]>> submissions = new HashMap<String, ArrayList<long[]>>();
    public View viewForPopups;

    GamesSession() {
        try (InputStream in = GamesSession.class.getResourceAsStream("/play-games.json")) {
            JSONObject data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONObject player = data.getJSONObject("player");
            playerName = player.getString("name");
            playerIconImageUri = Uri.parse(player.getString("icon_image_uri"));
            playerHiResImageUri = Uri.parse(player.getString("hi_res_image_uri"));
            JSONArray list = data.getJSONArray("achievements");
            for (int i = 0; i < list.length(); i++) {
                Achievement achievement = new Achievement(list.getJSONObject(i));
                achievements.put(achievement.getAchievementId(), achievement);
            }
            list = data.getJSONArray("leaderboards");
            for (int i = 0; i < list.length(); i++) {
                submissions.put(list.getString(i), new ArrayList<long[]>());
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Can't read play-games.json", e);
        }
    }
}
