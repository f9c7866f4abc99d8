package com.caldelia.brujulamejorada.data

import android.content.Context

class SettingsStore(context: Context) {
    /**
     * Setters use apply(), so getters see a change at once while the write to disk happens
     * asynchronously.
     */
    private val prefs = context.getSharedPreferences("brujula_prefs", Context.MODE_PRIVATE)

    var metric: Boolean
        get() = prefs.getBoolean("metric", true)
        set(v) { prefs.edit().putBoolean("metric", v).apply() }

    var trueNorth: Boolean
        get() = prefs.getBoolean("true_north", false)
        set(v) { prefs.edit().putBoolean("true_north", v).apply() }

    var degreeLabels: Boolean
        get() = prefs.getBoolean("degree_labels", true)
        set(v) { prefs.edit().putBoolean("degree_labels", v).apply() }

    var keepScreenOn: Boolean
        get() = prefs.getBoolean("keep_screen_on", true)
        set(v) { prefs.edit().putBoolean("keep_screen_on", v).apply() }

    var haptics: Boolean
        get() = prefs.getBoolean("haptics", true)
        set(v) { prefs.edit().putBoolean("haptics", v).apply() }

    var flashlight: Boolean
        get() = prefs.getBoolean("flashlight", false)
        set(v) { prefs.edit().putBoolean("flashlight", v).apply() }

    /**
     * Reads -1 when nothing has been stored yet.
     */
    var lastHeading: Int
        get() = prefs.getInt("last_heading", -1)
        set(v) { prefs.edit().putInt("last_heading", v).apply() }
}
