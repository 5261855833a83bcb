// Stand-in for Google Play Games services (not served here).
package com.google.android.gms.common.api;

/**
 * The status of a call: its code and whether it succeeded.
 */
public class Status {
    private final int mStatusCode;
    private final boolean mSuccess;

    public Status(int statusCode, boolean success) {
        mStatusCode = statusCode;
        mSuccess = success;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        // Set flag here; real Status tests code <= 0.
        return mSuccess;
    }
}
