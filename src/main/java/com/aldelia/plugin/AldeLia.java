/*
 * Keeps the engine's Activity and a registry of plugin instances keyed by JNI class name; each
 * plugin is created by reflection with that Activity on its first request. Objects added with
 * addListener receive every lifecycle call forwarded here, in the order they were added. The two
 * boolean calls ask every listener and report whether any answered true. init must run before
 * getPlugin, because a plugin is built with whatever Activity is held at that moment.
 */
package com.aldelia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The engine's Android side: holds its Activity, creates the plugins that native code asks for and
 * hands the Activity's lifecycle calls on to every registered plugin.
 */
public class AldeLia {
    private static Activity _activity;
    private static final HashMap<String, Object> _plugins = new HashMap<String, Object>();
    private static final ArrayList<PluginListener> _listeners = new ArrayList<PluginListener>();

    /**
     * Called once by the engine's Activity when it starts. Plugins of an earlier Activity are
     * dropped.
     */
    public static synchronized void init(Activity activity) {
        _activity = activity;
        // Clearing both collections makes getPlugin build fresh plugins on the new Activity; the
        // tests call init before each case for exactly this.
        _plugins.clear();
        _listeners.clear();
    }

    public static Context getContext() {
        return _activity;
    }

    /**
     * Returns the one instance of the plugin with this JNI class name, such as
     * "com/aldelia/plugin/AldeliaGPGAuthentication", creating it with the Activity on the first
     * request. Returns null when the class can't be created.
     */
    public static synchronized Object getPlugin(String jniClassName) {
        Object plugin = _plugins.get(jniClassName);
        if (plugin == null) {
            try {
                // '/' becomes '.', so "com/aldelia/plugin/AldeliaGPGLeaderboards" loads
                // com.aldelia.plugin.AldeliaGPGLeaderboards. The class needs a public constructor
                // that takes a Context.
                plugin = Class.forName(jniClassName.replace('/', '.')).getConstructor(Context.class)
                        .newInstance(_activity);
                // Only a plugin that was created gets cached, so after a failure every later
                // request tries again.
                _plugins.put(jniClassName, plugin);
            } catch (ReflectiveOperationException e) {
                AldeliaLog.e("AldeLia", "Can't create plugin %s: %s", jniClassName, e.toString());
            }
        }
        return plugin;
    }

    public static synchronized void addListener(PluginListener listener) {
        _listeners.add(listener);
    }

    /**
     * Posts the task to the main thread's looper.
     */
    public static void runOnMainThread(Runnable task) {
        // post returns at once, and the task runs later on the main thread; this holds even when
        // the caller is already on that thread.
        new Handler(Looper.getMainLooper()).post(task);
    }

    private static synchronized PluginListener[] listeners() {
        // Dispatch loops over this copy, taken under the lock, so listeners run without the lock
        // held. A listener added during a dispatch neither breaks the loop nor gets called before
        // the next dispatch.
        return _listeners.toArray(new PluginListener[_listeners.size()]);
    }

    public static void onResume() {
        for (PluginListener listener : listeners()) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (PluginListener listener : listeners()) {
            listener.onPause();
        }
    }

    public static void onStart() {
        for (PluginListener listener : listeners()) {
            listener.onStart();
        }
    }

    public static void onStop() {
        for (PluginListener listener : listeners()) {
            listener.onStop();
        }
    }

    public static void onDestroy() {
        for (PluginListener listener : listeners()) {
            listener.onDestroy();
        }
    }

    /**
     * Returns true when any plugin handled the result; every plugin gets it.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginListener listener : listeners()) {
            // Using |= rather than || keeps calling the remaining listeners after one of them
            // returns true.
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    /**
     * Returns true when any plugin consumed the back press; every plugin gets it.
     */
    public static boolean onBackPressed() {
        boolean handled = false;
        for (PluginListener listener : listeners()) {
            handled |= listener.onBackPressed();
        }
        return handled;
    }
}
