// Stand-in for Google Play Games services (not served here): loaded leaderboard entries.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {
    private final List<LeaderboardScore> mScores;

    LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        mScores = new ArrayList<LeaderboardScore>(scores);
    }

    @Override
    public Iterator<LeaderboardScore> iterator() {
        return mScores.iterator();
    }

    /** Drops the entries. */
    public void release() {
        mScores.clear();
    }
}
