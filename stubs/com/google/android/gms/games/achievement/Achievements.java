// Stand-in for Google Play Games services (not served here): the achievement calls, worked out on
// the signed-in player's state.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;

public class Achievements {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final int UNLOCK = 0;
    private static final int INCREMENT = 1;
    private static final int SET_STEPS = 2;
    private static final int REVEAL = 3;

    public static class UpdateAchievementResult {
        private final Status mStatus;

        UpdateAchievementResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    public static class LoadAchievementsResult {
        private final List<Achievement> mAchievements;

        LoadAchievementsResult(List<Achievement> achievements) {
            mAchievements = achievements;
        }

        /** The state is held in memory, so a load never fails. */
        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK, true);
        }

        public Iterable<Achievement> getAchievements() {
            return mAchievements;
        }

        /** Drops the loaded entries. */
        public void release() {
            mAchievements.clear();
        }
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        return update(client, id, UNLOCK, 0);
    }

    public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        return update(client, id, INCREMENT, numSteps);
    }

    public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
        return update(client, id, SET_STEPS, numSteps);
    }

    public PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient client, String id) {
        return update(client, id, REVEAL, 0);
    }

    /**
     * forceReload is ignored, since the list is copied from the in-memory session each time.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<LoadAchievementsResult>(
                new LoadAchievementsResult(new ArrayList<Achievement>(Games.session(client).achievements.values())));
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        Games.session(client);
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    /**
     * Steps never go down nor past the total; an incremental achievement unlocks at its total.
     */
    private PendingResult<UpdateAchievementResult> update(GoogleApiClient client, String id, int op, int steps) {
        Achievement a = Games.session(client).achievements.get(id);
        int code = GamesStatusCodes.STATUS_OK;
        if (a == null) {
            code = GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
        } else if ((op == INCREMENT || op == SET_STEPS) && a.getType() != Achievement.TYPE_INCREMENTAL) {
            code = GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
        } else {
            boolean wasUnlocked = a.mState == Achievement.STATE_UNLOCKED;
            if (op == REVEAL) {
                a.mState = a.mState == Achievement.STATE_HIDDEN ? Achievement.STATE_REVEALED : a.mState;
            } else {
                long target = op == UNLOCK ? a.getTotalSteps() : op == INCREMENT ? (long) a.mCurrentSteps + steps : steps;
                a.mCurrentSteps = (int) Math.min(a.getTotalSteps(), Math.max(a.mCurrentSteps, target));
                if (a.mCurrentSteps == a.getTotalSteps()) {
                    a.mState = Achievement.STATE_UNLOCKED;
                }
            }
            a.mLastUpdatedTimestamp = System.currentTimeMillis();
            if (!wasUnlocked && a.mState == Achievement.STATE_UNLOCKED) {
                code = GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED;
            }
        }
        boolean success = code == GamesStatusCodes.STATUS_OK || code == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED;
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(new Status(code, success)));
    }
}
