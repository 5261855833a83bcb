// Stand-in for Google Play Games services (not served here): a call's result, computed when it was made.
package com.google.android.gms.common.api;

/**
 * The result of a call, handed to the callback that is set.
 */
public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Calls back synchronously, not posted to the main thread.
        callback.onResult(mResult);
    }
}
