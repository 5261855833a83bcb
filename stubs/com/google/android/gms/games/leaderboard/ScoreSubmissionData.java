// Stand-in for Google Play Games services (not served here): what a score submission did.
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
    public static class Result {
        /** Whether the score beat the player's earlier best of the span. */
        public final boolean newBest;

        Result(boolean newBest) {
            this.newBest = newBest;
        }
    }

    private final boolean[] mNewBest;

    /**
     * newBest is indexed by LeaderboardVariant time span.
     */
    ScoreSubmissionData(boolean[] newBest) {
        mNewBest = newBest;
    }

    public Result getScoreResult(int timeSpan) {
        return new Result(mNewBest[timeSpan]);
    }
}
