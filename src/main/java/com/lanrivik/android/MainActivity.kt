/*
 * Hosts the Compose UI by getting MainViewModel from a factory fed by the application's container.
 * It wraps MessengerApp in the theme, whose dark setting is read from the preference store and
 * written back on each toggle.
 */
package com.lanrivik.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.lanrivik.android.ui.MainViewModel
import com.lanrivik.android.ui.MessengerApp
import com.lanrivik.android.ui.theme.LanriVikTheme
import com.lanrivik.android.ui.theme.ThemePreferenceStore

class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps one instance across configuration changes and runs the factory only when
     * none exists yet.
     */
    private val viewModel: MainViewModel by viewModels {
        // This cast requires the manifest to name LanriVikApp as the application class. Any
        // other class throws ClassCastException.
        MainViewModel.Factory(application, (application as LanriVikApp).appContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val themePreferenceStore = remember { ThemePreferenceStore(applicationContext) }
            // The stored preference is read once and kept across recompositions; changing this
            // state recomposes the theme.
            val darkTheme = remember { mutableStateOf(themePreferenceStore.isDarkTheme()) }
            LanriVikTheme(darkTheme = darkTheme.value) {
                // The toggle updates the in-memory state first so the UI switches at once, then
                // persists it for the next launch.
                MessengerApp(
                    viewModel = viewModel,
                    darkTheme = darkTheme.value,
                    onToggleTheme = {
                        val next = !darkTheme.value
                        darkTheme.value = next
                        themePreferenceStore.setDarkTheme(next)
                    },
                )
            }
        }
    }
}
