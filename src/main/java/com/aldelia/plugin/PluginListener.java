/*
 * Callbacks through which a plugin hears the engine's Activity. AldeLia calls them on each added
 * listener in the order added, and for the two boolean calls it asks every listener and ORs the
 * answers.
 */
package com.aldelia.plugin;

import android.content.Intent;

/**
 * Lifecycle calls of the engine's Activity, handed on by AldeLia to every registered plugin.
 */
public interface PluginListener {
    void onResume();

    void onPause();

    void onStart();

    void onStop();

    void onDestroy();

    /**
     * Returns true when the plugin handled the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Returns true when the plugin consumed the back press.
     */
    boolean onBackPressed();
}
