// Stand-in for Google Play Games services (not served here): the leaderboard calls, worked out on
// the signed-in player's submitted scores. A higher score is better.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesSession;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Leaderboards {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    private static final Status OK = new Status(GamesStatusCodes.STATUS_OK, true);
    private static final Status UNKNOWN = new Status(GamesStatusCodes.STATUS_LEADERBOARD_UNKNOWN, false);

    public static class SubmitScoreResult {
        private final Status mStatus;
        private final ScoreSubmissionData mScoreData;

        SubmitScoreResult(Status status, ScoreSubmissionData scoreData) {
            mStatus = status;
            mScoreData = scoreData;
        }

        public Status getStatus() {
            return mStatus;
        }

        public ScoreSubmissionData getScoreData() {
            return mScoreData;
        }
    }

    public static class LoadScoresResult {
        private final Status mStatus;
        private final LeaderboardScoreBuffer mScores;

        LoadScoresResult(Status status, LeaderboardScoreBuffer scores) {
            mStatus = status;
            mScores = scores;
        }

        public Status getStatus() {
            return mStatus;
        }

        public LeaderboardScoreBuffer getScores() {
            return mScores;
        }
    }

    public static class LoadPlayerScoreResult {
        private final Status mStatus;
        private final LeaderboardScore mScore;

        LoadPlayerScoreResult(Status status, LeaderboardScore score) {
            mStatus = status;
            mScore = score;
        }

        public Status getStatus() {
            return mStatus;
        }

        /** Null when the player has no score in the span. */
        public LeaderboardScore getScore() {
            return mScore;
        }
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
        ArrayList<long[]> submissions = Games.session(client).submissions.get(leaderboardId);
        if (submissions == null) {
            return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(UNKNOWN, null));
        }
        long now = System.currentTimeMillis();
        boolean[] newBest = new boolean[3];
        for (int span = LeaderboardVariant.TIME_SPAN_DAILY; span <= LeaderboardVariant.TIME_SPAN_ALL_TIME; span++) {
            long[] best = best(submissions, span, now);
            newBest[span] = best == null || score > best[0];
        }
        submissions.add(new long[]{score, now});
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(OK, new ScoreSubmissionData(newBest)));
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection) {
        List<LeaderboardScore> scores = playerScores(Games.session(client), leaderboardId, span);
        LoadPlayerScoreResult result = scores == null ? new LoadPlayerScoreResult(UNKNOWN, null)
                : new LoadPlayerScoreResult(OK, scores.isEmpty() ? null : scores.get(0));
        return new PendingResult<LoadPlayerScoreResult>(result);
    }

    /**
     * The only player that this service has is the signed-in one, so the scores around the player
     * are the player's own best of the span, in either collection.
     */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
            int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        // forceReload is ignored, since scores are read from the in-memory session.
        List<LeaderboardScore> scores = playerScores(Games.session(client), leaderboardId, span);
        LoadScoresResult result = scores == null ? new LoadScoresResult(UNKNOWN, null)
                : new LoadScoresResult(OK, new LeaderboardScoreBuffer(scores.subList(0, Math.min(maxResults, scores.size()))));
        return new PendingResult<LoadScoresResult>(result);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        Games.session(client);
        return new Intent(ACTION_SHOW_LEADERBOARDS);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        Games.session(client);
        return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    /**
     * The player's entry with the best score of the span, ranked first; empty with no score, null
     * for an unknown leaderboard.
     */
    private static List<LeaderboardScore> playerScores(GamesSession session, String leaderboardId, int span) {
        ArrayList<long[]> submissions = session.submissions.get(leaderboardId);
        if (submissions == null) {
            return null;
        }
        List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
        long[] best = best(submissions, span, System.currentTimeMillis());
        if (best != null) {
            scores.add(new LeaderboardScore(1, best[0], best[1], session.playerName, session.playerIconImageUri,
                    session.playerHiResImageUri));
        }
        return scores;
    }

    /**
     * The first of the highest submissions made since the span began (today, this week or ever).
     */
    private static long[] best(List<long[]> submissions, int span, long now) {
        // Spans start at local midnight and the locale's first weekday here, while Play Games
        // resets daily and weekly boards at midnight Pacific time, weekly between Saturday and
        // Sunday.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(now);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (span == LeaderboardVariant.TIME_SPAN_WEEKLY) {
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        }
        long since = span == LeaderboardVariant.TIME_SPAN_ALL_TIME ? Long.MIN_VALUE : start.getTimeInMillis();
        long[] best = null;
        for (long[] submission : submissions) {
            if (submission[1] >= since && (best == null || submission[0] > best[0])) {
                best = submission;
            }
        }
        return best;
    }
}
