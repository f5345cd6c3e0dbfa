package com.lanrivik.android.ui.theme

import android.content.Context

/**
 * Keeps the dark/light choice in SharedPreferences so it survives restarts.
 */
class ThemePreferenceStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isDarkTheme(): Boolean = prefs.getBoolean(KEY_DARK_THEME, false)

    fun setDarkTheme(value: Boolean) {
        prefs.edit().putBoolean(KEY_DARK_THEME, value).apply()
    }

    private companion object {
        const val PREFS_NAME = "lanrivik_theme"
        const val KEY_DARK_THEME = "dark_theme"
    }
}
