// Stand-in for Google Play Games services (not served here): a player's entry on a leaderboard.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import java.text.NumberFormat;

public class LeaderboardScore {
    private final long mRank;
    private final long mRawScore;
    private final long mTimestampMillis;
    private final String mHolderName;
    private final Uri mIconImageUri;
    private final Uri mHiResImageUri;

    LeaderboardScore(long rank, long rawScore, long timestampMillis, String holderName, Uri iconImageUri,
                     Uri hiResImageUri) {
        mRank = rank;
        mRawScore = rawScore;
        mTimestampMillis = timestampMillis;
        mHolderName = holderName;
        mIconImageUri = iconImageUri;
        mHiResImageUri = hiResImageUri;
    }

    public long getRank() {
        return mRank;
    }

    public String getDisplayRank() {
        return NumberFormat.getIntegerInstance().format(mRank);
    }

    public long getRawScore() {
        return mRawScore;
    }

    public String getDisplayScore() {
        // Plain integer grouping here, while Play Games formats per the leaderboard's console
        // score format, such as time or currency.
        return NumberFormat.getIntegerInstance().format(mRawScore);
    }

    public String getScoreHolderDisplayName() {
        return mHolderName;
    }

    public Uri getScoreHolderIconImageUri() {
        return mIconImageUri;
    }

    public Uri getScoreHolderHiResImageUri() {
        return mHiResImageUri;
    }

    /** Scores are submitted without a tag. */
    public String getScoreTag() {
        return null;
    }

    public long getTimestampMillis() {
        return mTimestampMillis;
    }
}
