// Stand-in for Google Play Games services (not served here): an achievement in the player's state.
package com.google.android.gms.games.achievement;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mId;
    private final String mName;
    private final String mDescription;
    private final long mXpValue;
    private final int mType;
    private final int mTotalSteps;
    int mState;
    int mCurrentSteps;
    long mLastUpdatedTimestamp = -1;

    /**
     * Reads a console entry: id, name, description, xp, type ("standard" or "incremental" with
     * total_steps) and the first state ("hidden" or "revealed").
     */
    public Achievement(JSONObject entry) throws JSONException {
        mId = entry.getString("id");
        mName = entry.getString("name");
        mDescription = entry.getString("description");
        mXpValue = entry.getLong("xp");
        mType = entry.getString("type").equals("incremental") ? TYPE_INCREMENTAL : TYPE_STANDARD;
        mTotalSteps = entry.optInt("total_steps");
        mState = entry.getString("state").equals("hidden") ? STATE_HIDDEN : STATE_REVEALED;
    }

    public String getAchievementId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getXpValue() {
        return mXpValue;
    }

    public int getType() {
        return mType;
    }

    public int getState() {
        return mState;
    }

    public long getLastUpdatedTimestamp() {
        return mLastUpdatedTimestamp;
    }

    public int getCurrentSteps() {
        // Steps are returned for any type here, while Play Games allows them only for incremental
        // achievements and throws otherwise.
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }

    public String getFormattedCurrentSteps() {
        return NumberFormat.getIntegerInstance().format(mCurrentSteps);
    }

    public String getFormattedTotalSteps() {
        return NumberFormat.getIntegerInstance().format(mTotalSteps);
    }

    /** The console data has no images. */
    public Uri getUnlockedImageUri() {
        return null;
    }

    public Uri getRevealedImageUri() {
        return null;
    }
}
