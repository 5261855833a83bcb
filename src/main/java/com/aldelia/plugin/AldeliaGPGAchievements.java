/*
 * Bridges Google Play Games achievements to native code: native callers pass an achievement's
 * configured name, and the result comes back as an NBEvent emitted on the "GPGAchievements" bridge
 * channel, not as a return value. nativeInit must run first, because it parses the JSON config,
 * injects the shared API client through the base class and fills the name-to-entry map that every
 * per-achievement call resolves against. Each operation checks the client connection and the name,
 * then starts an asynchronous Games call whose callback turns the status into a success or error
 * event. loadAchievements serialises the service's whole list to a JSON string.
 */
package com.aldelia.plugin;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.aldelia.jnibridge.NativeBridge;
import com.aldelia.reflect.JNICallable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AldeliaGPGAchievements extends AldeliaGPGBase {
    /**
     * Channel name under which every event of this class is emitted through NativeBridge, so the
     * native side must listen on exactly this string.
     */
    public static final String NB_PLUGIN_ACHIEVEMENTS = "GPGAchievements";

    /**
     * Read from config in nativeInit; when false, unlock routes Games popups to an invisible view.
     */
    private boolean mShowNotify;
    private Context mContext;

    /**
     * Event payload handed to NativeBridge.emit. Each factory sets only the fields its type uses,
     * so the rest keep Java defaults: null strings, zero ints and false.
     */
    public static class NBEvent {
        /**
         * API_ERROR is emitted when the client is not connected, when an achievement name is not
         * configured and when a load fails.
         */
        public static final int API_ERROR = 1;
        /**
         * Success and error codes come in pairs, the error code being the success code plus one,
         * for example OP_UNLOCK 9 and OP_UNLOCK_ERROR 10.
         */
        public static final int OP_ACHIEVEMENTS_LOADED = 2;
        public static final int OP_SET_STEPS = 3;
        public static final int OP_SET_STEPS_ERROR = 4;
        public static final int OP_REVEAL = 5;
        public static final int OP_REVEAL_ERROR = 6;
        public static final int OP_INCREMENT = 7;
        public static final int OP_INCREMENT_ERROR = 8;
        public static final int OP_UNLOCK = 9;
        public static final int OP_UNLOCK_ERROR = 10;

        public int type;

        public String achievement_name;
        public String achievement_id;
        public int steps;
        /**
         * Set to 1 when the service returned a non-success status and to 2 when issuing the call
         * threw an exception.
         */
        public int error_code;
        /**
         * For status failures this holds "Code: " followed by the status code, so a status of 7
         * gives "Code: 7"; for exceptions it holds the exception message, which may be null.
         */
        public String error_desc;
        public boolean force_reload;
        /**
         * Serialised JSON array built by loadAchievements; only set on OP_ACHIEVEMENTS_LOADED
         * events.
         */
        public String json_achievements;

        public NBEvent(int type) {
            this.type = type;
        }

        public static NBEvent NewAPIErrorEvent() {
            return new NBEvent(API_ERROR);
        }

        public static NBEvent NewAchievementsLoadedEvent(boolean force_reload, String json_achievements) {
            NBEvent event = new NBEvent(OP_ACHIEVEMENTS_LOADED);
            event.force_reload = force_reload;
            event.json_achievements = json_achievements;
            return event;
        }

        public static NBEvent NewSetStepsEvent(String achievement_name, String achievement_id, int steps) {
            NBEvent event = new NBEvent(OP_SET_STEPS);
            event.achievement_id = achievement_id;
            event.achievement_name = achievement_name;
            event.steps = steps;
            return event;
        }

        public static NBEvent NewSetStepsErrorEvent(String achievement_name, String achievement_id, int steps,
                                                    int error_code,
                                                    String error_desc) {
            NBEvent event = new NBEvent(OP_SET_STEPS_ERROR);
            event.achievement_id = achievement_id;
            event.achievement_name = achievement_name;
            event.steps = steps;
            event.error_code = error_code;
            event.error_desc = error_desc;
            return event;
        }

        public static NBEvent NewRevealEvent(String achievement_name, String achievement_id) {
            NBEvent event = new NBEvent(OP_REVEAL);
            event.achievement_id = achievement_id;
            event.achievement_name = achievement_name;
            return event;
        }

        public static NBEvent NewRevealEventError(String achievement_name, String achievement_id, int error_code,
                                                  String error_desc) {
            NBEvent event = new NBEvent(OP_REVEAL_ERROR);
            event.achievement_id = achievement_id;
            event.achievement_name = achievement_name;
            event.error_code = error_code;
            event.error_desc = error_desc;
            return event;
        }

        public static NBEvent NewIncrementEvent(String achievement_name, String achievement_id, int steps) {
            NBEvent event = new NBEvent(OP_INCREMENT);
            event.achievement_id = achievement_id;
            event.achievement_name = achievement_name;
            event.steps = steps;
            return event;
        }

        public static NBEvent NewIncrementErrorEvent(String achievement_name, String achievement_id, int steps,
                                                     int error_code, String error_desc) {
            NBEvent event = new NBEvent(OP_INCREMENT_ERROR);
            event.achievement_id = achievement_id;
            event.achievement_name = achievement_name;
            event.steps = steps;
            event.error_code = error_code;
            event.error_desc = error_desc;
            return event;
        }

        public static NBEvent NewUnlockEvent(String achievement_name, String achievement_id) {
            NBEvent event = new NBEvent(OP_UNLOCK);
            event.achievement_id = achievement_id;
            event.achievement_name = achievement_name;
            return event;
        }

        public static NBEvent NewUnlockErrorEvent(String achievement_name, String achievement_id, int error_code,
                                                  String error_desc) {
            NBEvent event = new NBEvent(OP_UNLOCK_ERROR);
            event.achievement_id = achievement_id;
            event.achievement_name = achievement_name;
            event.error_code = error_code;
            event.error_desc = error_desc;
            return event;
        }

        public int getType() {
            return type;
        }

        public boolean forceReload() {
            return this.force_reload;
        }

        public String JSONAchievements() {
            return this.json_achievements;
        }

        public String achievementName() {
            return this.achievement_name;
        }

        public String achievementId() {
            return this.achievement_id;
        }

        public int steps() {
            return this.steps;
        }

        public int errorCode() {
            return this.error_code;
        }

        public String errorDesc() {
            return this.error_desc;
        }
    }

    /**
     * Config-side description of one achievement: the Play Games id used in API calls, the name
     * native code uses, and whether it is incremental, which decides whether unlock or increment
     * accepts it.
     */
    public static class AchievementEntry {
        public String id;
        public String name;
        public boolean incremental;

        public AchievementEntry(String id, String name, boolean incremental) {
            this.id = id;
            this.name = name;
            this.incremental = incremental;
        }
    }

    /**
     * Keyed by achievement name, so two config entries with the same name leave only the later
     * one.
     */
    protected HashMap<String, AchievementEntry> _achievementEntries = new HashMap<String, AchievementEntry>();

    public AldeliaGPGAchievements(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Returns false only when the string is not valid JSON, and in that case the base init and
     * client injection are skipped. Entries with an empty id or name are logged and dropped, not
     * stored.
     */
    public boolean nativeInit(String config) {
        JSON config_json = null;
        try {
            JSONObject jobject = new JSONObject(config);
            config_json = JsonUtils.jsonToAldeLiaJson(jobject);
        } catch (JSONException e) {
            AldeliaLog.e(GPG_TAG, "nativeInit error %s.", e.getLocalizedMessage());
            return false;
        }

        // Injects the shared API client and applies the debug flag; must come before any
        // operation, since every operation depends on _apiClient.
        super.nativeInit(config_json);

        mShowNotify = config_json.get("show_achievement_notification").getBooleanValue();

        JSON achievements = config_json.get("achievements");
        // A null array is only logged; init still succeeds with an empty map, after which every
        // named operation emits API_ERROR.
        JSON[] entries = achievements.getArrayElements();
        if (entries != null) {
            for (JSON entry : entries) {
                String id = entry.get("id").getStringValue();
                String name = entry.get("name").getStringValue();
                boolean incremental = entry.get("incremental").getBooleanValue();

                if (id.equals("") || name.equals("")) {
                    AldeliaLog.e(GPG_TAG, "An achievement entry is invalid. No id or name.");
                } else {
                    _achievementEntries.put(name, new AchievementEntry(id, name, incremental));
                }
            }
        } else {
            AldeliaLog.i(GPG_TAG, "Achievements info is null.");
        }

        return true;
    }

    protected AchievementEntry getAchievementByName(String name) {
        return _achievementEntries.get(name);
    }

    /**
     * Connected means the injected client exists and reports a connection; any operation without
     * it emits API_ERROR.
     */
    protected boolean checkOperation() {
        if (_apiClient == null || _apiClient.isConnected() == false) {
            return false;
        }

        return true;
    }

    /**
     * Returns null both when disconnected and when the name is not in the map, so callers cannot
     * tell these cases apart and report both as API_ERROR.
     */
    protected AchievementEntry checkOperation(String achievement_name) {
        if (!checkOperation()) {
            return null;
        }

        return this.getAchievementByName(achievement_name);
    }

    /**
     * Unlocks a non-incremental achievement. Trying it on an incremental entry only logs and
     * returns, so no event reaches native code for that case.
     */
    @JNICallable
    public void unlock(final String achievement) {
        AchievementEntry achievementEntry = this.checkOperation(achievement);
        if (achievementEntry == null) {
            this.onAPIClientNotConnected();
            return;
        }

        if (achievementEntry.incremental == true) {
            AldeliaLog.e(GPG_TAG, "Tried to Unlock incremental achievement: %s", achievement);
            return;
        }

        final String id = achievementEntry.id;

        // A failure while swapping the popup view is only logged at debug level and does not stop
        // the unlock.
        try {
            // hide popup
            if (_apiClient != null && mShowNotify == false) {
                // A GONE view given to setViewForPopups leaves the Games unlock popup with nowhere
                // visible to draw, which is how mShowNotify false hides it.
                View popup = new View(mContext);
                popup.setVisibility(View.GONE);
                Games.setViewForPopups(_apiClient.getAPI(), popup);
            }
        } catch (Exception e) {
            AldeliaLog.d(GPG_TAG, "setViewForPopups error %s", e.getLocalizedMessage());
        }

        // Events use error code 1 for a non-success status in the callback and 2 for an exception
        // thrown while starting the call.
        try {
            Games.Achievements.unlockImmediate(_apiClient.getAPI(), id)
                    .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                        @Override
                        public void onResult(@NonNull Achievements.UpdateAchievementResult updateAchievementResult) {
                            int status_code = updateAchievementResult.getStatus().getStatusCode();
                            int status = updateAchievementResult.getStatus().isSuccess() ? 0 : 1;
                            if (status == 0) {
                                // STATUS_ACHIEVEMENT_UNLOCKED still counts as success; this flag
                                // only affects the log, and the same OP_UNLOCK event is sent
                                // either way.
                                boolean newlyUnlocked = status_code == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED;
                                // Throw the "unlocking ok" event
                                onAchievementUnlocked(achievement, id);

                                AldeliaLog.d(GPG_TAG, "Achievement unlocked. newly: %d", newlyUnlocked ? 1 : 0);
                            } else {
                                AldeliaLog.e(GPG_TAG, "Error unlocking achievement %s with error: %d", achievement,
                                        status_code);
                                onAchievementUnlockError(achievement, id, 1, "Code: " + status_code);
                            }
                        }
                    });
        } catch (Exception e) {
            // Throw the "unlocking error" event
            onAchievementUnlockError(achievement, id, 2, e.getMessage());
            AldeliaLog.d(GPG_TAG, "Achievement unlock error %s", e.getLocalizedMessage());
        }
    }

    /**
     * Adds steps to an incremental achievement. A non-incremental entry is logged and ignored with
     * no event, the reverse of unlock's rule.
     */
    @JNICallable
    public void increment(final String achievement_name, final int increment) {
        AchievementEntry achievementEntry = this.checkOperation(achievement_name);
        if (achievementEntry == null) {
            this.onAPIClientNotConnected();
            return;
        }

        if (achievementEntry.incremental != true) {
            AldeliaLog.e(GPG_TAG, "Tried to increment non incremental achievement %s", achievement_name);
            return;
        }

        final String id = achievementEntry.id;

        try {
            Games.Achievements.incrementImmediate(_apiClient.getAPI(), id, increment)
                    .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                        @Override
                        public void onResult(@NonNull Achievements.UpdateAchievementResult updateAchievementResult) {
                            int status_code = updateAchievementResult.getStatus().getStatusCode();
                            int status = updateAchievementResult.getStatus().isSuccess() ? 0 : 1;
                            if (status == 0) {
                                // The event carries the requested increment, not the achievement's
                                // new step total.
                                onIncrementAchievement(achievement_name, id, increment);
                            } else {
                                AldeliaLog.d(GPG_TAG, "Error unlocking achievement %s with increment %d and error: %d",
                                        achievement_name, increment, status_code);
                                onIncrementAchievementError(achievement_name, id, increment, 1, "Code: " + status_code);
                            }
                        }
                    });
        } catch (Exception e) {
            // Error code 2 marks an exception while starting the request.
            onIncrementAchievementError(achievement_name, id, increment, 2, e.getMessage());
            AldeliaLog.d(GPG_TAG, "incrementAchievement for unknown achievement: %s", achievement_name);
        }
    }

    /**
     * Unlike unlock and increment, reveal accepts both incremental and non-incremental entries.
     */
    @JNICallable
    public void reveal(final String achievement_name) {
        AchievementEntry achievementEntry = this.checkOperation(achievement_name);
        if (achievementEntry == null) {
            this.onAPIClientNotConnected();
            return;
        }

        final String id = achievementEntry.id;

        try {
            Games.Achievements.revealImmediate(_apiClient.getAPI(), id)
                    .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                        @Override
                        public void onResult(@NonNull Achievements.UpdateAchievementResult updateAchievementResult) {
                            int status = updateAchievementResult.getStatus().isSuccess() ? 0 : 1;
                            if (status != 0) {
                                int status_code = updateAchievementResult.getStatus().getStatusCode();
                                AldeliaLog.d(GPG_TAG, "Error revealing achievement %s:%s error code %d.",
                                        achievement_name, id, status_code);
                                onRevealAchievementError(achievement_name, id, 1, "Code: " + status_code);
                            } else {
                                AldeliaLog.d(GPG_TAG, "Revealing achievement %s:%s ok.", achievement_name, id);
                                onRevealAchievement(achievement_name, id);
                            }
                        }
                    });
        } catch (Exception e) {
            onRevealAchievementError(achievement_name, id, 2, e.getMessage());
        }
    }

    /**
     * No incremental check is made here. The success event carries the requested step count as
     * passed in.
     */
    @JNICallable
    public void setSteps(final String achievement_name, final int steps) {
        AchievementEntry achievementEntry = this.checkOperation(achievement_name);
        if (achievementEntry == null) {
            this.onAPIClientNotConnected();
            return;
        }

        final String id = achievementEntry.id;

        try {
            Games.Achievements.setStepsImmediate(_apiClient.getAPI(), id, steps)
                    .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                        @Override
                        public void onResult(@NonNull Achievements.UpdateAchievementResult updateAchievementResult) {
                            int status = updateAchievementResult.getStatus().isSuccess() ? 0 : 1;
                            if (status != 0) {
                                int status_code = updateAchievementResult.getStatus().getStatusCode();

                                AldeliaLog.d(GPG_TAG, "Set achievement steps error %s:%s error code %d.",
                                        achievement_name, id, status_code);
                                onSetStepsError(achievement_name, id, steps, 1, "Code: " + status_code);
                            } else {
                                AldeliaLog.d(GPG_TAG, "Set achievement %s:%s steps %d.", achievement_name, id, steps);
                                onSetSteps(achievement_name, id, steps);
                            }
                        }
                    });
        } catch (Exception e) {
            onSetStepsError(achievement_name, id, steps, 2, e.getMessage());
        }
    }

    /**
     * Fetches every achievement's current state from the service; force_reload is passed to
     * Games.Achievements.load and echoed back in the loaded event. Only the connection is checked,
     * since no achievement name is involved.
     */
    @JNICallable
    public void loadAchievements(final boolean force_reload) {
        if (!checkOperation()) {
            onAPIClientNotConnected();
            return;
        }

        AldeliaLog.d(GPG_TAG, "Load achievements.");

        Games.Achievements.load(_apiClient.getAPI(), force_reload)
                .setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(@NonNull Achievements.LoadAchievementsResult loadAchievementsResult) {
                        AldeliaLog.d(GPG_TAG, "Load achievements processing result.");

                        // A failed load gives API_ERROR instead of an empty list.
                        if (!loadAchievementsResult.getStatus().isSuccess()) {
                            AldeliaLog.d(GPG_TAG, "Load achievements error code %d.", loadAchievementsResult.getStatus().getStatusCode());
                            loadAchievementsResult.release();
                            onAPIClientNotConnected();
                            return;
                        }

                        ArrayList<JSON> jlist = new ArrayList<>();

                        // Each achievement becomes one JSON object; keys are fixed and read by the
                        // native side, so renaming one changes the payload contract.
                        for (Achievement a : loadAchievementsResult.getAchievements()) {
                            JSON je = new JSON();
                            je.put("id", new JSON(a.getAchievementId()));
                            je.put("name", new JSON(a.getName()));
                            je.put("xp_value", new JSON(a.getXpValue()));
                            je.put("last_updated_timestamp", new JSON(a.getLastUpdatedTimestamp()));
                            je.put("description", new JSON(a.getDescription()));
                            je.put("state", new JSON(a.getState()));
                            je.put("type", new JSON(a.getType()));
                            // A missing image URI is written as an empty string, so both image
                            // keys are always present.
                            je.put("unlocked_image_uri", new JSON(a.getUnlockedImageUri() != null ? a.getUnlockedImageUri().toString() : ""));
                            je.put("revealed_image_uri", new JSON(a.getRevealedImageUri() != null ? a.getRevealedImageUri().toString() : ""));

                            // Step fields appear only for incremental achievements; standard ones
                            // omit these four keys entirely.
                            if (a.getType() == Achievement.TYPE_INCREMENTAL) {
                                je.put("formatted_current_steps", new JSON(a.getFormattedCurrentSteps()));
                                je.put("formatted_total_steps", new JSON(a.getFormattedTotalSteps()));
                                je.put("current_steps", new JSON(a.getCurrentSteps()));
                                je.put("total_steps", new JSON(a.getTotalSteps()));
                            }

                            jlist.add(je);
                        }
                        // Released only after every Achievement has been copied into JSON, because
                        // the buffer's objects are not used after release.
                        loadAchievementsResult.release();

                        // Converted to a single JSON array value so the whole list is sent as one
                        // string, e.g. three achievements give a three-element array.
                        JSON ar = new JSON(jlist.toArray(new JSON[jlist.size()]));

                        AldeliaLog.d(GPG_TAG, "Load achievements processing result: " + ar.toString());

                        onAchievementsLoaded(force_reload, ar.toString());
                    }
                });
    }

    /**
     * Opens the Play Games achievements screen with startActivityForResult using request code
     * 19300; no event is emitted on success.
     */
    @JNICallable
    public void showAchievements() {
        if (!checkOperation()) {
            onAPIClientNotConnected();
            return;
        }

        // Assumes AldeLia.getContext() is an Activity. Only IllegalStateException is caught; that
        // path logs without emitting an event.
        try {
            ((Activity) AldeLia.getContext()).startActivityForResult(
                    Games.Achievements.getAchievementsIntent(_apiClient.getAPI()),
                    19300);
        } catch (IllegalStateException e) {
            AldeliaLog.e(GPG_TAG, "showAchievements: Api client is not connected.");
        }
    }

    /**
     * Emits a bare API_ERROR event with no name, id or code, so native code gets no detail about
     * the cause.
     */
    protected void onAPIClientNotConnected() {
        NativeBridge.emit(NB_PLUGIN_ACHIEVEMENTS, NBEvent.NewAPIErrorEvent());
    }

    // Callback when achievements are loaded
    protected void onAchievementsLoaded(boolean forceReload, String jsonachievements) {
        NativeBridge.emit(NB_PLUGIN_ACHIEVEMENTS, NBEvent.NewAchievementsLoadedEvent(forceReload, jsonachievements));
    }

    // Callback when set steps operation success
    protected void onSetSteps(String achievement_name, String achievement_id, int steps) {
        NativeBridge.emit(NB_PLUGIN_ACHIEVEMENTS, NBEvent.NewSetStepsEvent(achievement_name, achievement_id, steps));
    }

    // Callback when set steps operation fails
    protected void onSetStepsError(String achievement_name, String achievement_id, int steps, int error_code,
                                   String error_desc) {
        NativeBridge.emit(NB_PLUGIN_ACHIEVEMENTS, NBEvent.NewSetStepsErrorEvent(achievement_name, achievement_id, steps,
                error_code, error_desc));
    }

    // Callback when reveal operation success
    protected void onRevealAchievement(String achievement_name, String achievement_id) {
        NativeBridge.emit(NB_PLUGIN_ACHIEVEMENTS, NBEvent.NewRevealEvent(achievement_name, achievement_id));
    }

    // Callback when reveal operation fails
    protected void onRevealAchievementError(String achievement_name, String achievement_id, int error_code,
                                            String error_desc) {
        NativeBridge.emit(NB_PLUGIN_ACHIEVEMENTS,
                NBEvent.NewRevealEventError(achievement_name, achievement_id, error_code, error_desc));
    }

    // Callback when increment operation success
    protected void onIncrementAchievement(String achievement_name, String achievement_id, int amount) {
        NativeBridge.emit(NB_PLUGIN_ACHIEVEMENTS, NBEvent.NewIncrementEvent(achievement_name, achievement_id, amount));
    }

    // Callback when increment operation fails
    protected void onIncrementAchievementError(String achievement_name, String achievement_id, int amount,
                                               int error_code, String error_desc) {
        NativeBridge.emit(NB_PLUGIN_ACHIEVEMENTS,
                NBEvent.NewIncrementErrorEvent(achievement_name, achievement_id, amount, error_code, error_desc));
    }

    // Callback when unlock operation success
    protected void onAchievementUnlocked(String achievement_name, String achievement_id) {
        NativeBridge.emit(NB_PLUGIN_ACHIEVEMENTS, NBEvent.NewUnlockEvent(achievement_name, achievement_id));
    }

    // Callback when unlock operation fails
    protected void onAchievementUnlockError(String achievement_name, String achievement_id, int error_code,
                                            String error_desc) {
        NativeBridge.emit(NB_PLUGIN_ACHIEVEMENTS,
                NBEvent.NewUnlockErrorEvent(achievement_name, achievement_id, error_code, error_desc));
    }
}
