/*
 * Common base for the Play Games plugins: it registers each instance as an AldeLia lifecycle
 * listener on construction, and on nativeInit fetches the authentication plugin into a static
 * client shared by every subclass and applies the debug log level. The lifecycle callbacks do
 * nothing.
 */
package com.aldelia.plugin;

import android.content.Context;
import android.content.Intent;

public class AldeliaGPGBase implements PluginListener {
    public static final String GPG_TAG = "AldeliaPlay";
    public static final String S_NOT_CONNECTED = "Api client not connected.";

    /**
     * Static, so one injected authentication plugin is seen by every GPG plugin instance; it stays
     * null until nativeInit runs.
     */
    protected static AldeliaGPGAuthentication _apiClient;

    /**
     * Registering here means each construction adds another listener, and the context argument is
     * not kept.
     */
    public AldeliaGPGBase(Context context) {
        AldeLia.addListener(this);
    }

    public boolean nativeInit(JSON config_json) {
        __injectAPIClient();

        // Only a true debug flag changes logging; false leaves the current level as it is.
        boolean debug = config_json.get("debug").getBooleanValue();
        if (debug) {
            AldeliaLog.GetLog(GPG_TAG).setLevel(0);
        }

        return true;
    }

    private void __injectAPIClient() {
        // Looked up by its path-style name and cast; the value is whatever AldeLia.getPlugin
        // returns for that key.
        _apiClient = (AldeliaGPGAuthentication) AldeLia.getPlugin("com/aldelia/plugin/AldeliaGPGAuthentication");
    }

    /**
     * Requires nativeInit to have injected the client first.
     */
    public boolean isConnected() {
        return _apiClient.isConnected();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always reports true, whatever the request code.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false.
        return false;
    }
}
