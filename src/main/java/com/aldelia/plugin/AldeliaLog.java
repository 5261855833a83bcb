/*
 * Keeps one logger per tag in a static map, created on first use by GetLog. The static e, i and d
 * helpers look the logger up on every call, so a level set on it applies to every later line for
 * that tag. write drops any line whose android.util.Log priority is below the logger's level.
 */
package com.aldelia.plugin;

import android.util.Log;

import java.util.HashMap;

/**
 * The engine's log: one logger per tag, each writing to android.util.Log the lines at or above its
 * level. Debug lines are left out until setLevel lowers the level.
 */
public class AldeliaLog {
    private static final HashMap<String, AldeliaLog> _logs = new HashMap<String, AldeliaLog>();

    private final String mTag;
    private int mLevel = Log.INFO;

    private AldeliaLog(String tag) {
        mTag = tag;
    }

    /**
     * Returns the tag's logger, creating it on first use.
     */
    public static synchronized AldeliaLog GetLog(String tag) {
        AldeliaLog log = _logs.get(tag);
        if (log == null) {
            log = new AldeliaLog(tag);
            _logs.put(tag, log);
        }
        return log;
    }

    /**
     * Sets the lowest android.util.Log priority written for this tag; 0 lets every line through.
     */
    public void setLevel(int level) {
        mLevel = level;
    }

    public static void e(String tag, String format, Object... args) {
        GetLog(tag).write(Log.ERROR, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        GetLog(tag).write(Log.INFO, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        GetLog(tag).write(Log.DEBUG, format, args);
    }

    private void write(int priority, String format, Object... args) {
        // With the default INFO (4), d lines at DEBUG (3) are dropped, while i (4) and e (6) lines
        // are written; after setLevel(Log.DEBUG) all three pass.
        if (priority >= mLevel) {
            // A line without arguments is written as it is, so a '%' in it is kept.
            Log.println(priority, mTag, args.length == 0 ? format : String.format(format, args));
        }
    }
}
