/*
 * Initializes Firebase at application start and builds the dependency container lazily on first
 * access.
 */
package com.lanrivik.android

import android.app.Application
import com.lanrivik.android.push.FirebaseBootstrap

class LanriVikApp : Application() {
    val appContainer: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        FirebaseBootstrap.initialize(this)
    }
}
