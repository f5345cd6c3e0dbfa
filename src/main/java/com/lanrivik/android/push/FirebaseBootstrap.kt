/*
 * Builds Firebase options from four required values and an optional storage bucket, then
 * initializes the default Firebase app with them. isConfigured and initialize share optionsOrNull,
 * which returns null if any required value is blank.
 */
package com.lanrivik.android.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

object FirebaseBootstrap {

    fun isConfigured(): Boolean = optionsOrNull() != null

    fun initialize(context: Context) {
        // Returns early when any Firebase app already exists, so repeated calls don't initialize a
        // second time.
        if (FirebaseApp.getApps(context).isNotEmpty()) return
        val options = optionsOrNull() ?: return
        FirebaseApp.initializeApp(context, options)
    }

    private fun optionsOrNull(): FirebaseOptions? {
        val apiKey = ""
        val appId = ""
        val projectId = ""
        val senderId = ""
        if (apiKey.isBlank() || appId.isBlank() || projectId.isBlank() || senderId.isBlank()) return null

        val builder = FirebaseOptions.Builder()
            .setApiKey(apiKey)
            .setApplicationId(appId)
            .setProjectId(projectId)
            .setGcmSenderId(senderId)

        val storageBucket = ""
        if (storageBucket.isNotBlank()) {
            builder.setStorageBucket(storageBucket)
        }

        return builder.build()
    }
}
