/*
 * Connects Google Play Games leaderboards to native code. nativeInit parses a JSON config into a
 * map from leaderboard name to id. Each JNI-callable method then resolves a name through that map,
 * checks the API client held by the base class, and calls Games.Leaderboards. Results come back
 * asynchronously as NBEvent objects, emitted through NativeBridge on the "GPGLeaderboards"
 * channel, and the event's type tells the receiver which fields are filled. nativeInit must run
 * before any lookup; until it has filled the map, every name resolves to null and is treated as an
 * unknown leaderboard.
 */
package com.aldelia.plugin;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.aldelia.jnibridge.NativeBridge;
import com.aldelia.reflect.JNICallable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AldeliaGPGLeaderboards extends AldeliaGPGBase {

    /**
     * Channel name given to every NativeBridge.emit call in this class, so native listeners can
     * pick out leaderboard events by it.
     */
    public static final String NB_PLUGIN_LEADERBOARD = "GPGLeaderboards";

    /**
     * Pairs the name that callers use with the Play Games leaderboard id sent to the API;
     * nativeInit creates one per valid config entry.
     */
    public static class LeaderboardEntry {
        public String id = null;
        public String name = null;

        public LeaderboardEntry(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Event sent to native code. The constructor used sets type, and type decides which fields
     * mean anything: 5 not connected, 0 score submitted, 1 own score, 3 player-centred scores, 2
     * own-score error, 1000 player-centred error. Fields a constructor leaves alone keep Java
     * defaults (0, false, null).
     */
    public static class NBEvent {
        public int type;
        public String leaderboard;
        public String leaderboard_id;
        public long score = 0;
        public boolean alltime_best = false;
        public boolean weekly_best = false;
        public boolean daily_best = false;

        /**
         * time_span and collection_type hold the caller's raw codes, not LeaderboardVariant
         * constants, because the callbacks pass the underscored arguments. For example, a weekly
         * social request arrives here as 1 and 1.
         */
        public int time_span;
        public int collection_type;

        public int error_code;
        public String error_desc;

        /**
         * Type 5: the API client is missing or not connected; no leaderboard fields are set.
         */
        public NBEvent() {
            this.type = 5;
        }

        /**
         * Type 0: a submission that Play Games accepted. The three flags are the newBest values
         * read from the submission result.
         */
        public NBEvent(String leaderboard, String leaderboard_id, long score, boolean alltime_best, boolean weekly_best, boolean daily_best) {
            this.type = 0;
            this.leaderboard_id = leaderboard_id;
            this.leaderboard = leaderboard;
            this.score = score;
            this.alltime_best = alltime_best;
            this.weekly_best = weekly_best;
            this.daily_best = daily_best;
        }

        /**
         * Type 1: the current player's raw score for the requested time span and collection.
         */
        public NBEvent(String leaderboard, String leaderboard_id, int time_span, int collection_type, long score) {
            this.type = 1;
            this.leaderboard = leaderboard;
            this.leaderboard_id = leaderboard_id;
            this.time_span = time_span;
            this.collection_type = collection_type;
            this.score = score;
        }

        /**
         * Type 3: the player-centred score list, serialized as one JSON array string.
         */
        public NBEvent(String leaderboard, String leaderboard_id, int time_span, int collection_type, String json_scores) {
            this.type = 3;
            this.leaderboard = leaderboard;
            this.leaderboard_id = leaderboard_id;
            this.time_span = time_span;
            this.collection_type = collection_type;
            this.json_scores = json_scores;
        }

        /**
         * Type 2: the own-score load failed. getMyScore uses error_code 1 when the load fails and
         * 2 when the name is not in the config.
         */
        public NBEvent(String leaderboard, String leaderboard_id, int time_span, int collection_type, int error_code, String error_desc) {
            this.type = 2;
            this.leaderboard = leaderboard;
            this.leaderboard_id = leaderboard_id;
            this.time_span = time_span;
            this.collection_type = collection_type;
            this.error_code = error_code;
            this.error_desc = error_desc;
        }


        /**
         * An error event of the given type, such as a failed player-centred scores load.
         */
        public NBEvent(int type, String leaderboard, String leaderboard_id, int time_span, int collection_type, int error_code, String error_desc) {
            this.type = type;
            this.leaderboard = leaderboard;
            this.leaderboard_id = leaderboard_id;
            this.time_span = time_span;
            this.collection_type = collection_type;
            this.error_code = error_code;
            this.error_desc = error_desc;
        }

        public int getType() {
            return type;
        }

        public String getLeaderboardName() {
            return leaderboard;
        }

        public String getLeaderboardId() {
            return leaderboard_id;
        }

        public long getScore() {
            return score;
        }

        public int getTimeSpan() {
            return time_span;
        }

        public int getCollectionType() {
            return collection_type;
        }

        public int getErrorCode() {
            return error_code;
        }

        public String getErrorDescription() {
            return error_desc;
        }

        public boolean isAllTimeBest() {
            return alltime_best;
        }

        public boolean isWeekBest() {
            return weekly_best;
        }

        public boolean isDayBest() {
            return daily_best;
        }

        /**
         * Set only by the type-3 constructor; null for every other event type.
         */
        String json_scores;
        public String getJsonScores() {
            return json_scores;
        }
    }

    /**
     * Filled by nativeInit and keyed by name. A later entry with the same name replaces the
     * earlier one, so the last id wins.
     */
    protected HashMap<String, LeaderboardEntry> _leaderboardEntries = new HashMap<String, LeaderboardEntry>();

    public AldeliaGPGLeaderboards(Context context) {
        super(context);
    }

    /**
     * Returns false only when the string is not valid JSON, and then the base nativeInit is never
     * reached. A missing or empty leaderboards array still returns true and leaves the map empty.
     */
    public boolean nativeInit(String leadboard_json_config) {
        JSON ldb_config = null;
        try {
            JSONObject obj = new JSONObject(leadboard_json_config);
            ldb_config = JsonUtils.jsonToAldeLiaJson(obj);
        } catch (JSONException e) {
            AldeliaLog.e("AldeliaPlay", "nativeInit error %s.", e.getLocalizedMessage());
            return false;
        }

        // The whole parsed config goes to the base class before the leaderboard entries are read.
        super.nativeInit(ldb_config);

        JSON jvalue = ldb_config.get("leaderboards");
        JSON[] arr = jvalue.getArrayElements();
        if (arr != null) {
            for (JSON ele:arr) {
                String id = ele.get("id").getStringValue();
                String name = ele.get("name").getStringValue();
                // An entry such as {"id": "", "name": "weekly"} is logged and skipped, so looking
                // up "weekly" later gives null.
                if (id.equals("") || name.equals(""))
                    AldeliaLog.e("AldeliaPlay", "A leaderboard entry is invalid. No id or name.");
                else {
                    _leaderboardEntries.put(name, new LeaderboardEntry(id, name));
                }
            }
        } else {
            AldeliaLog.i("AldeliaPlay", "Leaderboard info is null.");
        }

        return true;
    }

    /**
     * Returns null for any name not in the map; every caller treats null as an unknown
     * leaderboard.
     */
    protected String getLeaderboardIdByName(String leaderboard_name) {
        LeaderboardEntry ent = _leaderboardEntries.get(leaderboard_name);
        if (ent != null)
            return ent.id;

        return null;
    }

    @JNICallable
    public void submitScore(final String leaderboard_name, final long score) {

        // All the work runs in a Runnable posted through AldeLia.runOnMainThread. The method
        // returns at once, and the connection check happens when the runnable runs, not when the
        // method is called.
        AldeLia.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {

                        // Here a null client counts as not connected and produces a type-5 event,
                        // just as a disconnected client does.
                        if (_apiClient == null || !_apiClient.isConnected()) {
                            AldeliaLog.d("AldeliaPlay", "Submit score w/o api client.");
                            onAPIClientNotConnected();
                            return;
                        }

                        // The name is looked up only after the connection check. With the client
                        // disconnected, an unknown name therefore gives a type-5 event and not the
                        // unknown-leaderboard log.
                        final String id = getLeaderboardIdByName(leaderboard_name);

                        if (id != null) {
                            try {
                                // submitScoreImmediate returns a pending result whose callback
                                // runs later. An IllegalStateException thrown here is logged as a
                                // disconnected client, and nothing is emitted.
                                Games.Leaderboards.submitScoreImmediate(
                                        _apiClient.getAPI(), id, score).setResultCallback(
                                        new ResultCallback<Leaderboards.SubmitScoreResult>() {
                                            @Override
                                            public void onResult(@NonNull Leaderboards.SubmitScoreResult submitScoreResult) {
                                                // A refused submission only logs, like an unknown name.
                                                if (submitScoreResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
                                                    AldeliaLog.e("AldeliaPlay", "Submit score on leaderboard %s error code %d.", leaderboard_name, submitScoreResult.getStatus().getStatusCode());
                                                    return;
                                                }
                                                ScoreSubmissionData sdata = submitScoreResult.getScoreData();

                                                boolean bAllTimeBest = false;
                                                boolean bWeeklyBest = false;
                                                boolean bDailyBest = false;

                                                // All three lookups share one try block. If one
                                                // throws, the flags after it stay false and the
                                                // event is still sent. For example, a failing weekly
                                                // lookup keeps the all-time value and leaves weekly
                                                // and daily false.
                                                try {
                                                    bAllTimeBest = sdata.getScoreResult(LeaderboardVariant.TIME_SPAN_ALL_TIME).newBest;
                                                    bWeeklyBest = sdata.getScoreResult(LeaderboardVariant.TIME_SPAN_WEEKLY).newBest;
                                                    bDailyBest = sdata.getScoreResult(LeaderboardVariant.TIME_SPAN_DAILY).newBest;
                                                } catch (Exception e) {
                                                    AldeliaLog.e("AldeliaPlay", "Can't get score result.");
                                                }

                                                // The event carries the score the caller passed, not
                                                // a value read back from sdata.
                                                onScoreSubmited(leaderboard_name, id, score, bAllTimeBest, bWeeklyBest, bDailyBest);

                                                AldeliaLog.d("AldeliaPlay", "Submit score on leaderboard %s. score %d.", leaderboard_name, score);
                                            }
                                        });
                            } catch (IllegalStateException e) {
                                AldeliaLog.e("AldeliaPlay", "SubmitScore: Api client is not connected.");
                            } catch (Exception e) {
                                AldeliaLog.e("AldeliaPlay", "SubmitScore: Unknown error: %s.", e.toString());
                            }

                        } else {
                            AldeliaLog.e("AldeliaPlay", "Submit score to unknown leaderboard: '%s'.", leaderboard_name);
                        }
                    }
                }
        );
    }

    /**
     * Runs on the calling thread, unlike submitScore. showLeaderBoardImpl repeats the connection
     * check.
     */
    @JNICallable
    public void showLeaderboard(String leaderboard_name) {

        if (_apiClient == null || !_apiClient.isConnected()) {
            AldeliaLog.d("AldeliaPlay", "Show leaderboard w/o api client.");
            onAPIClientNotConnected();
            return;
        }

        showLeaderBoardImpl(leaderboard_name);
    }

    @JNICallable
    public void showAllLeaderboards() {
        // Has no check of its own; the isConnected check in showAllLeaderboardsImpl is the only
        // guard.
        showAllLeaderboardsImpl();
    }

    /**
     * Turns the native code into a LeaderboardVariant time span: 0 daily, 1 weekly, 2 all-time.
     * Any other value, such as -1 or 7, falls back to all-time.
     */
    private int getTimeSpan(int time_span) {
     int eTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;  // default
     switch(time_span) {
         case 0: eTimeSpan = LeaderboardVariant.TIME_SPAN_DAILY; break;
         case 1: eTimeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY; break;
         case 2: eTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME; break;
     }
     return eTimeSpan;
 }

 /**
  * Turns the native code into a collection: 1 is social, and 0 or any other value is public.
  */
 private int getCollectionType(int collection_type) {
     int eCollectionType = LeaderboardVariant.COLLECTION_PUBLIC; // default
     switch(collection_type) {
         case 0: eCollectionType = LeaderboardVariant.COLLECTION_PUBLIC; break;
         case 1: eCollectionType = LeaderboardVariant.COLLECTION_SOCIAL; break;
     }
     return eCollectionType;
 }

    @JNICallable
    public void getPlayerCenteredScores(final String leaderboard_name, final int _time_span, final int _collection_type, final int maxResult) {

        // The name is checked before the connection here, the opposite order to submitScore. An
        // unknown name gives a type-1000 event with error code 2 and id "unknown", even when the
        // client is disconnected.
        final String id = getLeaderboardIdByName(leaderboard_name);
        if (id != null) {
            if (!_apiClient.isConnected()) {
                onAPIClientNotConnected();
                return;
            }

            AldeliaLog.d("AldeliaPlay", "getPlayerCenteredScores start");
            // The converted constants go to the API call and the log lines. The raw codes go back
            // in the events, so native code sees the values it sent.
            final int time_span = getTimeSpan(_time_span);
            final int collection_type = getCollectionType(_collection_type);

            // The final true is forceReload, so results are fetched fresh and not served from the
            // client's cache.
            Games.Leaderboards.loadPlayerCenteredScores(_apiClient.getAPI(), id, time_span,  collection_type, maxResult, true)
                    .setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
                        @Override
                        public void onResult(@NonNull Leaderboards.LoadScoresResult result) {
                            // Success needs both status OK and a non-null buffer. The else branch
                            // releases any buffer it received before reporting error code 1.
                            if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK && result.getScores() != null) {
                                LeaderboardScoreBuffer lsb = result.getScores();
                                ArrayList<JSON> listScores = new ArrayList<JSON>();
                                // Each score becomes one JSON object with nine keys. A missing
                                // image URI becomes an empty string, so every object has the same
                                // keys.
                                for (LeaderboardScore lbs:lsb) {
                                    JSON json = new JSON();
                                    json.put("display_rank", new JSON(lbs.getDisplayRank()));
                                    json.put("display_score", new JSON(lbs.getDisplayScore()));
                                    json.put("rank", new JSON(lbs.getRank()));
                                    json.put("score", new JSON(lbs.getRawScore()));
                                    json.put("holder_display_name", new JSON(lbs.getScoreHolderDisplayName()));
                                    json.put("hires_imageuri", new JSON(lbs.getScoreHolderHiResImageUri() != null ? lbs.getScoreHolderHiResImageUri().toString() : ""));
                                    json.put("lowres_imageuri", new JSON(lbs.getScoreHolderIconImageUri() != null ? lbs.getScoreHolderIconImageUri().toString() : ""));
                                    json.put("tag", new JSON(lbs.getScoreTag()));
                                    json.put("timestamp_millis", new JSON(lbs.getTimestampMillis()));
                                    listScores.add(json);
                                }
                                JSON arr = new JSON(listScores.toArray(new JSON[listScores.size()]));
                                // The buffer is released only after every score's values have been
                                // copied into JSON, so nothing reads from it afterwards.
                                lsb.release();

                                String str_arr = arr.toString();

                                AldeliaLog.d("AldeliaPlay", "getPlayerCenteredScores %s, time span %d, collection type %d = %s", leaderboard_name,  time_span,  collection_type,  str_arr);

                                // str_arr looks like [{"rank":…,"score":…,…}, …]; it is empty
                                // brackets when the buffer holds no scores.
                                onPlayerCenteredScores(leaderboard_name, id, _time_span, _collection_type, str_arr);
                            } else {
                                AldeliaLog.d("AldeliaPlay", "getPlayerCenteredScores %s, time span %d, collection type %d error.", leaderboard_name,  time_span,  collection_type);
                                if (result.getScores() != null)
                                    result.getScores().release();
                                onPlayerCenteredScoresError(leaderboard_name, id, _time_span, _collection_type, 1, "Can't get score");
                            }
                        }
                    });

        } else {
            onPlayerCenteredScoresError(leaderboard_name, "unknown", _time_span, _collection_type, 2, "Wrong leaderboard");
            AldeliaLog.d("AldeliaPlay", "getPlayerCenteredScores %s, time span %d, collection type %d error. wrong leaderboard.", leaderboard_name,  _time_span,  _collection_type);
        }

    }

    @JNICallable
    public void getMyScore(final String leaderboard_name, final int _time_span, final int _collection_type) {
        // Same order as getPlayerCenteredScores: an unknown name is reported as a type-2 event,
        // code 2, before the connection is checked.
        final String id = getLeaderboardIdByName(leaderboard_name);
        if (id != null) {
            if (!_apiClient.isConnected()) {
                onAPIClientNotConnected();
                return;
            }

            AldeliaLog.d("AldeliaPlay", "MyScore start");

            final int time_span = getTimeSpan(_time_span);
            final int collection_type = getCollectionType(_collection_type);

            Games.Leaderboards.loadCurrentPlayerLeaderboardScore(_apiClient.getAPI(), id, time_span, collection_type).setResultCallback(
                    new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                        @Override
                        public void onResult(Leaderboards.LoadPlayerScoreResult result) {
                            // The result is null-checked too, and a null score object counts as a
                            // failure.
                            if (result != null && result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK &&
                                    result.getScore() != null) {
                                // Only the raw numeric score is forwarded; the display rank and
                                // formatted score are dropped.
                                long score = result.getScore().getRawScore();
                                onGetMyScore(leaderboard_name, id, _time_span, _collection_type, score);
                                AldeliaLog.d("AldeliaPlay", "MyScore in leaderboard %s, time_span %d collection_type %d. result: %d"
                                        , leaderboard_name, _time_span, _collection_type, score);
                            } else {
                                onGetMyScoreError(leaderboard_name, id, _time_span, _collection_type, 1, "Can't get score");
                                AldeliaLog.d("AldeliaPlay", "MyScore in leaderboard %s, time_span %d collection_type %d. error.",
                                        leaderboard_name, _time_span, _collection_type);
                            }
                        }
                    });
        } else {
            onGetMyScoreError(leaderboard_name, "unknown", _time_span, _collection_type, 2, "Wrong leaderboard");
            AldeliaLog.d("AldeliaPlay", "MyScore in leaderboard %s, time_span %d collection_type %d. wrong leaderboard.",
                    leaderboard_name, _time_span, _collection_type);
        }
    }

    protected void showAllLeaderboardsImpl() {

        // A disconnected client gives a type-5 event, and no screen is opened.
        if (!_apiClient.isConnected()) {
            onAPIClientNotConnected();
            return;
        }

        // AldeLia.getContext() must be an Activity for this cast. Both leaderboard screens use
        // request code 19200, so a result handler cannot tell them apart by that code.
        try {
            ((Activity)AldeLia.getContext()).startActivityForResult(Games.Leaderboards
                    .getAllLeaderboardsIntent(_apiClient.getAPI()), 19200);
        } catch (IllegalStateException e) {
            AldeliaLog.e("AldeliaPlay", "ShowAllLeaderboard: Api client is not connected.");
        }
    }

    /**
     * Checks the connection, then opens the screen for one named leaderboard.
     */
    protected void showLeaderBoardImpl(String leaderboard) {
        if (!_apiClient.isConnected()) {
            onAPIClientNotConnected();
            return;
        }

        String lid = getLeaderboardIdByName(leaderboard);
        if (lid != null) {
            try {
                ((Activity)AldeLia.getContext()).startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
                        _apiClient.getAPI(), lid), 19200);
            } catch (IllegalStateException e) {
                AldeliaLog.e("AldeliaPlay", "ShowLeaderboard: Api client is not connected.");
            }
        } else {
            // An unknown name falls back to the screen listing all leaderboards, through
            // showAllLeaderboards, which checks the connection again.
            AldeliaLog.e("AldeliaPlay", "Requesting unknown leaderboard: '%s'.", leaderboard);
            showAllLeaderboards();
        }
    }

    /**
     * The on* methods wrap their values in an NBEvent and emit it on the plugin channel. Being
     * protected, they can be overridden to change how results reach native code.
     */
    protected void onAPIClientNotConnected() {
        NativeBridge.emit(NB_PLUGIN_LEADERBOARD, new NBEvent());
    }

    /**
     * Emits type 0; called only from the submitScore callback after status OK.
     */
    protected void onScoreSubmited(String leaderboard, String leaderboard_id, long score, boolean allTimeBest, boolean weeklyBest, boolean dailyBest) {
        NativeBridge.emit(NB_PLUGIN_LEADERBOARD, new NBEvent(leaderboard, leaderboard_id, score, allTimeBest, weeklyBest, dailyBest));
    }

    /**
     * Emits type 2, used for both failed loads (code 1) and unknown names (code 2).
     */
    protected void onGetMyScoreError(String leaderboard, String leaderboard_id, int time_span, int collection_type, int error_code, String error_desc) {
        NativeBridge.emit(NB_PLUGIN_LEADERBOARD, new NBEvent(leaderboard, leaderboard_id, time_span, collection_type, error_code, error_desc));

    }

    /**
     * Emits type 1 with the raw score and the caller's original span and collection codes.
     */
    protected void onGetMyScore(String leaderboard, String leaderboard_id, int time_span, int collection_type, long score) {
        NativeBridge.emit(NB_PLUGIN_LEADERBOARD, new NBEvent(leaderboard, leaderboard_id, time_span, collection_type, score));
    }

    /**
     * Uses the constructor that takes an explicit type.
     */
    protected void onPlayerCenteredScoresError(String leaderboard, String leaderboard_id, int time_span, int collection_type, int error_code, String error_desc) {
        // Sent as type 1000, its own type for a failed player-centred scores load.
        NativeBridge.emit(NB_PLUGIN_LEADERBOARD, new NBEvent(1000, leaderboard, leaderboard_id, time_span, collection_type, error_code, error_desc));
    }

    /**
     * Emits type 3 holding the serialized score array built in getPlayerCenteredScores.
     */
    protected void onPlayerCenteredScores(String leaderboard, String leaderboard_id, int time_span, int collection_type, String json_scores) {
        NativeBridge.emit(NB_PLUGIN_LEADERBOARD, new NBEvent(leaderboard, leaderboard_id, time_span, collection_type, json_scores));
    }

}
