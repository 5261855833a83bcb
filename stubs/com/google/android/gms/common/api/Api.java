// Stand-in for Google Play Games services (not served here): a service API that a client can add.
package com.google.android.gms.common.api;

/**
 * A service that a GoogleApiClient connects to.
 */
public abstract class Api {
    /**
     * Signs the player in to the service and returns the session that the client keeps for it.
     */
    protected abstract Object signIn();
}
