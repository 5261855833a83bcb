// Stand-in for Google Play Games services (not served here).
package com.google.android.gms.common.api;

/**
 * Receives the result of a PendingResult.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
