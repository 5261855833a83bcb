// Stand-in for Google Play Games services (not served here): the status codes that its calls answer.
package com.google.android.gms.games;

public class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;
    /** A success: the call newly unlocked the achievement. */
    public static final int STATUS_ACHIEVEMENT_UNLOCKED = 3003;
    public static final int STATUS_LEADERBOARD_UNKNOWN = 3101;
}
