/*
 * Checks the leaderboards plugin against the Play Games classes under Robolectric, with the same
 * per-test setup as the achievements tests. The type field of an event tells the jobs apart: 0 for
 * a submitted score, 1 for a loaded score, 3 for a score list and 5 for a submit with no client.
 * Errors from getMyScore and getPlayerCenteredScores come as 2 and 1000, with error_code 2 for an
 * unknown name and 1 for a failed or empty load.
 */
package com.aldelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.aldelia.jnibridge.NativeBridge;
import com.aldelia.plugin.AldeliaGPGLeaderboards.NBEvent;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AldeliaGPGLeaderboardsTest {
    /**
     * high is a leaderboard the service knows. missing has an id the service lacks, so its loads
     * fail with error 1 and its submission is refused. no_id is never registered.
     */
    private static final String CONFIG = "{\"leaderboards\": [{\"id\": \"lb_high_score\", \"name\": \"high\"},"
            + "{\"id\": \"lb_not_on_console\", \"name\": \"missing\"}, {\"name\": \"no_id\"}]}";
    private static final String ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private Activity mActivity;
    private AldeliaGPGLeaderboards mPlugin;
    private final ArrayList<NBEvent> mEvents = new ArrayList<NBEvent>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AldeLia.init(mActivity);
        // Statics live on from one test to the next: start as a new process does, with no client.
        AldeliaGPGBase._apiClient = null;
        NativeBridge.setReceiver(AldeliaGPGLeaderboards.NB_PLUGIN_LEADERBOARD,
                (channel, event) -> mEvents.add((NBEvent) event));
        mPlugin = (AldeliaGPGLeaderboards) AldeLia.getPlugin("com/aldelia/plugin/AldeliaGPGLeaderboards");
    }

    private NBEvent onlyEvent() {
        assertEquals(1, mEvents.size());
        return mEvents.remove(0);
    }

    /**
     * The submit event is read only after the main looper runs its posted tasks, so every submit
     * in these tests goes through this helper or idles the looper by hand.
     */
    private NBEvent submit(String name, long score) {
        mPlugin.submitScore(name, score);
        shadowOf(Looper.getMainLooper()).idle();
        return onlyEvent();
    }

    private IntentForResult startedScreen() {
        IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        // Every leaderboard screen, single or all, is expected with request code 19200.
        assertEquals(19200, started.requestCode);
        return started;
    }

    @Test
    public void nativeInitRegistersLeaderboardsByName() {
        assertTrue(mPlugin.nativeInit(CONFIG));
        assertEquals("lb_high_score", submit("high", 1).leaderboard_id);
    }

    @Test
    public void submitScoreEmitsTheNewBestFlags() {
        mPlugin.nativeInit(CONFIG);
        NBEvent first = submit("high", 100);
        assertEquals(0, first.type);
        assertEquals(100, first.score);
        // The first score of 100 is a new best for all three spans; the lower score of 50 is a new
        // best for none, because 100 still stands.
        assertTrue(first.daily_best && first.weekly_best && first.alltime_best);
        NBEvent lower = submit("high", 50);
        assertFalse(lower.daily_best || lower.weekly_best || lower.alltime_best);
    }

    @Test
    public void getMyScoreEmitsTheBestRawScore() {
        mPlugin.nativeInit(CONFIG);
        submit("high", 70);
        submit("high", 40);
        mPlugin.getMyScore("high", 1, 0);
        NBEvent event = onlyEvent();
        assertEquals(1, event.type);
        // After two submits, 70 then 40, the loaded score is the best one, 70, not the latest; the
        // time span passed in (1) is echoed back.
        assertEquals(70, event.score);
        assertEquals(1, event.time_span);
    }

    @Test
    public void getPlayerCenteredScoresEmitsTheScoresAsJson() throws Exception {
        mPlugin.nativeInit(CONFIG);
        submit("high", 1500);
        mPlugin.getPlayerCenteredScores("high", 2, 1, 10);
        NBEvent event = onlyEvent();
        assertEquals(3, event.type);
        // The collection argument 1 is echoed as collection_type, and the single entry holds the
        // one submitted score at rank 1.
        assertEquals(1, event.collection_type);
        JSONArray scores = new JSONArray(event.json_scores);
        assertEquals(1, scores.length());
        JSONObject score = scores.getJSONObject(0);
        assertEquals(1500, score.getLong("score"));
        assertEquals(1, score.getLong("rank"));
        assertEquals("Alde Player", score.getString("holder_display_name"));
        GamesSession session = Games.session(AldeliaGPGBase._apiClient.getAPI());
        // Changes the session the client hands out, so the next load sees a player without image
        // URIs and writes lowres_imageuri as "".
        session.playerIconImageUri = null;
        session.playerHiResImageUri = null;
        mPlugin.getPlayerCenteredScores("high", 2, 1, 10);
        score = new JSONArray(onlyEvent().json_scores).getJSONObject(0);
        assertEquals("", score.getString("lowres_imageuri"));
    }

    @Test
    public void showLeaderboardStartsThatLeaderboardsScreen() {
        mPlugin.nativeInit(CONFIG);
        mPlugin.showLeaderboard("high");
        assertEquals("lb_high_score",
                startedScreen().intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
    }

    @Test
    public void showAllLeaderboardsStartsTheAllLeaderboardsScreen() {
        mPlugin.nativeInit(CONFIG);
        mPlugin.showAllLeaderboards();
        assertEquals(ALL_LEADERBOARDS, startedScreen().intent.getAction());
    }

    @Test
    public void pluginsAreConnectedAndHearTheActivitysCalls() {
        mPlugin.nativeInit(CONFIG);
        assertTrue(mPlugin.isConnected());
        AldeLia.onStart();
        AldeLia.onResume();
        // This is true because some registered plugin claims request code 19200; no plugin takes
        // the back press.
        assertTrue(AldeLia.onActivityResult(19200, Activity.RESULT_OK, null));
        assertFalse(AldeLia.onBackPressed());
        AldeLia.onPause();
        AldeLia.onStop();
        AldeLia.onDestroy();
    }

    @Test
    public void malformedConfigFailsAndEntriesWithoutIdOrNameAreSkipped() {
        assertFalse(mPlugin.nativeInit("{leaderboards: "));
        mPlugin.nativeInit(CONFIG);
        mPlugin.getMyScore("no_id", 0, 0);
        // An entry without an id is not registered, so it fails the way an unknown name does, with
        // error_code 2.
        assertEquals(2, onlyEvent().error_code);
    }

    @Test
    public void submitScoreWithoutClientGivesType5AndToAnUnknownNameOrARefusedSubmissionOnlyLogs() {
        // Before nativeInit, a submit still yields one event, of type 5. After it, an unknown name
        // and a refused submission yield none, even once the looper is idled.
        assertEquals(5, submit("high", 10).type);
        mPlugin.nativeInit(CONFIG);
        mPlugin.submitScore("nothing", 10);
        mPlugin.submitScore("missing", 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void unknownLeaderboardGivesError2WithIdUnknown() {
        mPlugin.nativeInit(CONFIG);
        mPlugin.getMyScore("nothing", 0, 0);
        mPlugin.getPlayerCenteredScores("nothing", 0, 0, 5);
        int[] types = {2, 1000};
        for (int i = 0; i < 2; i++) {
            assertEquals(types[i], mEvents.get(i).type);
            assertEquals(2, mEvents.get(i).error_code);
            // The event names the leaderboard "unknown" because no id was found for the name.
            assertEquals("unknown", mEvents.get(i).leaderboard_id);
        }
    }

    @Test
    public void noScoreYetOrAFailedLoadGivesError1() {
        mPlugin.nativeInit(CONFIG);
        // A known leaderboard with no score yet fails like a failed load, with error_code 1.
        mPlugin.getMyScore("high", 0, 0);
        mPlugin.getMyScore("missing", 0, 0);
        mPlugin.getPlayerCenteredScores("missing", 0, 0, 5);
        int[] types = {2, 2, 1000};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], mEvents.get(i).type);
            assertEquals(1, mEvents.get(i).error_code);
        }
    }

    @Test
    public void showLeaderboardOfAnUnknownNameOpensAllLeaderboards() {
        mPlugin.nativeInit(CONFIG);
        mPlugin.showLeaderboard("nothing");
        assertEquals(ALL_LEADERBOARDS, startedScreen().intent.getAction());
        // An unknown name starts exactly one screen, the all-leaderboards screen, and no second
        // one.
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
    }
}
