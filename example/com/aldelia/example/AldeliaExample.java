/*
 * Drives the two Play Games plugins the way the engine's native code would, inside a Robolectric
 * Activity with no engine behind it. After AldeLia.init, one receiver is set on both NativeBridge
 * channels so that every event becomes a printed line. Each plugin is then fetched through
 * AldeLia.getPlugin, given its JSON config with nativeInit and called once per job. After each
 * show call, printScreen pops and prints the screen that was started for a result.
 */
package com.aldelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.aldelia.jnibridge.NativeBridge;
import com.aldelia.plugin.AldeLia;
import com.aldelia.plugin.AldeliaGPGAchievements;
import com.aldelia.plugin.AldeliaGPGLeaderboards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Does the native engine's part, under Robolectric: starts the plugins in an Activity, calls each
 * of their jobs once and prints the events that come back. Run: mvn -B -q test -Dtest=AldeliaExample
 */
@RunWith(RobolectricTestRunner.class)
public class AldeliaExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AldeLia.init(activity);
        // One receiver serves both channels and prints the channel first, so lines from the two
        // plugins stay apart. It must be set before any plugin call, because NativeBridge drops
        // events on a channel with no receiver.
        NativeBridge.Receiver receiver = (channel, event) -> System.out.println(channel + " " + describe(event));
        NativeBridge.setReceiver("GPGAchievements", receiver);
        NativeBridge.setReceiver("GPGLeaderboards", receiver);

        AldeliaGPGAchievements achievements =
                (AldeliaGPGAchievements) AldeLia.getPlugin("com/aldelia/plugin/AldeliaGPGAchievements");
        achievements.nativeInit("{\"show_achievement_notification\": true, \"achievements\": ["
                + "{\"id\": \"ach_first_steps\", \"name\": \"first_steps\"},"
                + "{\"id\": \"ach_collector\", \"name\": \"collector\", \"incremental\": true},"
                + "{\"id\": \"ach_secret_room\", \"name\": \"secret_room\"}]}");
        achievements.unlock("first_steps");
        achievements.increment("collector", 3);
        achievements.setSteps("collector", 10);
        achievements.reveal("secret_room");
        achievements.loadAchievements(true);
        achievements.showAchievements();
        printScreen(activity);

        AldeliaGPGLeaderboards leaderboards =
                (AldeliaGPGLeaderboards) AldeLia.getPlugin("com/aldelia/plugin/AldeliaGPGLeaderboards");
        leaderboards.nativeInit("{\"leaderboards\": [{\"id\": \"lb_high_score\", \"name\": \"high_score\"}]}");
        leaderboards.submitScore("high_score", 1200);
        // Runs the tasks posted to the main looper before the score is read back; the tests
        // likewise idle the looper after every submitScore before they look for its event.
        shadowOf(Looper.getMainLooper()).idle();
        leaderboards.getMyScore("high_score", 2, 0);
        leaderboards.getPlayerCenteredScores("high_score", 2, 0, 5);
        leaderboards.showLeaderboard("high_score");
        printScreen(activity);
        leaderboards.showAllLeaderboards();
        printScreen(activity);

        // Feeds back the request code the leaderboard screens were started with; the leaderboards
        // test expects 19200 and true here once the plugins exist.
        System.out.println("onActivityResult handled: " + AldeLia.onActivityResult(19200, Activity.RESULT_OK, null));
    }

    private static void printScreen(Activity activity) {
        // Removes the next intent started for a result, so each printScreen reports the screen of
        // the show call just before it.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("screen " + started.intent + " request code " + started.requestCode);
    }

    private static String describe(Object event) {
        StringBuilder sb = new StringBuilder(event.getClass().getSimpleName());
        // Writes name=value for each instance field in the order getDeclaredFields gives. Static
        // fields, such as the constants an event class keeps for its types, are skipped, so only
        // the event's own data shows.
        for (Field field : event.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    sb.append(' ').append(field.getName()).append('=').append(field.get(event));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.toString();
    }
}
