/*
 * Checks the achievements plugin against the Play Games classes under Robolectric. Each test gets
 * a new Activity through AldeLia.init, clears AldeliaGPGBase._apiClient, points the achievements
 * channel at a list and fetches a fresh plugin, so events can be asserted in order. Calls before
 * nativeInit, unknown names and entries the config leaves unregistered all end in API_ERROR
 * events. Failures reported by the service end in the per-operation error types instead.
 */
package com.aldelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.aldelia.jnibridge.NativeBridge;
import com.aldelia.plugin.AldeliaGPGAchievements.NBEvent;
import com.google.android.gms.games.Games;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AldeliaGPGAchievementsTest {
    /**
     * The two ach_not_on_console entries are ones the service rejects with Code: 3001. The last
     * two entries lack an id or a name. With the notification flag off, the popup view is expected
     * to be hidden.
     */
    private static final String CONFIG = "{\"show_achievement_notification\": false, \"achievements\": ["
            + "{\"id\": \"ach_first_steps\", \"name\": \"first\"},"
            + "{\"id\": \"ach_collector\", \"name\": \"collector\", \"incremental\": true},"
            + "{\"id\": \"ach_secret_room\", \"name\": \"secret\"},"
            + "{\"id\": \"ach_not_on_console\", \"name\": \"missing\"},"
            + "{\"id\": \"ach_not_on_console\", \"name\": \"missing_inc\", \"incremental\": true},"
            + "{\"name\": \"no_id\"}, {\"id\": \"ach_first_steps\"}]}";

    private Activity mActivity;
    private AldeliaGPGAchievements mPlugin;
    private final ArrayList<NBEvent> mEvents = new ArrayList<NBEvent>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AldeLia.init(mActivity);
        // Statics live on from one test to the next: start as a new process does, with no client.
        AldeliaGPGBase._apiClient = null;
        // The receiver is replaced in every setUp, so events go only into the running test's list.
        NativeBridge.setReceiver(AldeliaGPGAchievements.NB_PLUGIN_ACHIEVEMENTS,
                (channel, event) -> mEvents.add((NBEvent) event));
        mPlugin = (AldeliaGPGAchievements) AldeLia.getPlugin("com/aldelia/plugin/AldeliaGPGAchievements");
    }

    private NBEvent onlyEvent() {
        assertEquals(1, mEvents.size());
        // Removing the event means a later onlyEvent call sees only events emitted after this one.
        return mEvents.remove(0);
    }

    @Test
    public void nativeInitRegistersEntriesByName() {
        assertTrue(mPlugin.nativeInit(CONFIG));
        mPlugin.reveal("first");
        // Revealing by the name "first" gives that entry's id, which shows that lookups go by
        // name.
        assertEquals("ach_first_steps", onlyEvent().achievement_id);
    }

    @Test
    public void unlockEmitsUnlockAndHidesPopupsWhenNotificationsAreOff() {
        mPlugin.nativeInit(CONFIG);
        mPlugin.unlock("first");
        NBEvent event = onlyEvent();
        assertEquals(NBEvent.OP_UNLOCK, event.type);
        assertEquals("first", event.achievement_name);
        assertEquals("ach_first_steps", event.achievement_id);
        assertEquals(View.GONE, Games.session(AldeliaGPGBase._apiClient.getAPI()).viewForPopups.getVisibility());
    }

    @Test
    public void incrementEmitsIncrement() {
        mPlugin.nativeInit(CONFIG);
        mPlugin.increment("collector", 3);
        NBEvent event = onlyEvent();
        assertEquals(NBEvent.OP_INCREMENT, event.type);
        assertEquals(3, event.steps);
    }

    @Test
    public void setStepsEmitsSetSteps() {
        mPlugin.nativeInit(CONFIG);
        mPlugin.setSteps("collector", 5);
        NBEvent event = onlyEvent();
        assertEquals(NBEvent.OP_SET_STEPS, event.type);
        assertEquals("ach_collector", event.achievement_id);
        assertEquals(5, event.steps);
    }

    @Test
    public void revealEmitsReveal() {
        mPlugin.nativeInit(CONFIG);
        mPlugin.reveal("secret");
        NBEvent event = onlyEvent();
        assertEquals(NBEvent.OP_REVEAL, event.type);
        assertEquals("ach_secret_room", event.achievement_id);
    }

    @Test
    public void loadAchievementsEmitsTheStatesAsJson() throws Exception {
        mPlugin.nativeInit(CONFIG);
        mPlugin.unlock("first");
        mPlugin.increment("collector", 4);
        mEvents.clear();
        mPlugin.loadAchievements(true);
        NBEvent event = onlyEvent();
        assertEquals(NBEvent.OP_ACHIEVEMENTS_LOADED, event.type);
        assertTrue(event.force_reload);
        JSONArray list = new JSONArray(event.json_achievements);
        // The list holds three entries, though the config names more ids, and total_steps 10
        // appears nowhere in the config, so both the list and the totals come from the Games side.
        // The standard first entry carries no current_steps key.
        assertEquals(3, list.length());
        assertEquals("ach_first_steps", list.getJSONObject(0).getString("id"));
        assertEquals(0, list.getJSONObject(0).getInt("state"));
        assertFalse(list.getJSONObject(0).has("current_steps"));
        JSONObject collector = list.getJSONObject(1);
        assertEquals(4, collector.getInt("current_steps"));
        assertEquals(10, collector.getInt("total_steps"));
        assertEquals(2, list.getJSONObject(2).getInt("state"));
    }

    @Test
    public void showAchievementsStartsTheScreenForResult() {
        mPlugin.nativeInit(CONFIG);
        mPlugin.showAchievements();
        IntentForResult started = Shadows.shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(19300, started.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", started.intent.getAction());
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void malformedConfigFailsAndEntriesWithoutIdOrNameAreSkipped() {
        assertFalse(mPlugin.nativeInit("{achievements: ["));
        mPlugin.nativeInit(CONFIG);
        mPlugin.reveal("no_id");
        // reveal("") checks the id-only entry, whose name is missing; the error shows that no
        // entry answers to the empty name.
        mPlugin.reveal("");
        assertEquals(NBEvent.API_ERROR, mEvents.get(0).type);
        assertEquals(NBEvent.API_ERROR, mEvents.get(1).type);
    }

    @Test
    public void unknownNameOrNoClientGivesApiError() {
        mPlugin.unlock("first");
        mPlugin.loadAchievements(false);
        mPlugin.showAchievements();
        mPlugin.nativeInit(CONFIG);
        mPlugin.setSteps("nothing", 1);
        // Three events come from calls made before nativeInit and one from the unknown name.
        // showAchievements without a client also starts no screen.
        assertEquals(4, mEvents.size());
        for (NBEvent event : mEvents) {
            assertEquals(NBEvent.API_ERROR, event.type);
        }
        assertEquals(null, Shadows.shadowOf(mActivity).getNextStartedActivityForResult());
    }

    @Test
    public void unlockOfIncrementalAndIncrementOfStandardEmitNothing() {
        mPlugin.nativeInit(CONFIG);
        // Unlike the unknown-name case, a call of the wrong kind for an achievement emits no event
        // at all, not even an error.
        mPlugin.unlock("collector");
        mPlugin.increment("first", 1);
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void failureStatusFromTheServiceGivesErrorCode1() {
        mPlugin.nativeInit(CONFIG);
        mPlugin.unlock("missing");
        mPlugin.increment("missing_inc", 1);
        mPlugin.reveal("missing");
        mPlugin.setSteps("first", 2);
        int[] types = {NBEvent.OP_UNLOCK_ERROR, NBEvent.OP_INCREMENT_ERROR, NBEvent.OP_REVEAL_ERROR,
                NBEvent.OP_SET_STEPS_ERROR};
        // error_code is 1 for all four failures, and the "Code: N" text in error_desc tells them
        // apart: 3001 for the ids the service lacks, 3002 for setSteps on the standard entry.
        String[] descs = {"Code: 3001", "Code: 3001", "Code: 3001", "Code: 3002"};
        assertEquals(4, mEvents.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(types[i], mEvents.get(i).type);
            assertEquals(1, mEvents.get(i).error_code);
            assertEquals(descs[i], mEvents.get(i).error_desc);
        }
    }

    @Test
    public void debugLetsDebugLinesThrough() {
        // The tag's logger is static and outlives each test, so its level is first set back to
        // INFO. Otherwise a debug config from an earlier test would let the line through.
        AldeliaLog.GetLog(AldeliaGPGBase.GPG_TAG).setLevel(Log.INFO);
        mPlugin.nativeInit(CONFIG);
        mPlugin.reveal("first");
        assertFalse(hasDebugLine("Revealing achievement first:ach_first_steps ok."));
        // A config holding only debug lowers the logger's level but keeps the achievements from
        // the first call, since the next reveal of "first" still succeeds.
        mPlugin.nativeInit("{\"debug\": true}");
        mPlugin.reveal("first");
        assertTrue(hasDebugLine("Revealing achievement first:ach_first_steps ok."));
    }

    private static boolean hasDebugLine(String msg) {
        // ShadowLog keeps the lines logged under each tag, so the check looks for this exact
        // message at DEBUG priority.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AldeliaGPGBase.GPG_TAG)) {
            if (item.type == Log.DEBUG && item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }
}
