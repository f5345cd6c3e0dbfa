/*
 * Builds the Supabase client from the URL and anon key in BuildConfig. It throws
 * IllegalStateException when either value is blank. The client installs Auth, Postgrest, Storage
 * and Realtime. Auth keeps its session through SettingsSessionManager and refreshes tokens
 * automatically.
 */
package com.lanrivik.android.data.supabase

import android.content.Context
import com.lanrivik.android.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.SettingsSessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage

object SupabaseProvider {
    fun createClient(context: Context): SupabaseClient {
        val supabaseUrl = BuildConfig.SUPABASE_URL
        val supabaseAnonKey = BuildConfig.SUPABASE_ANON_KEY

        // The check runs before the client is created, so a bad build configuration fails here
        // rather than leaving a client with a blank URL or key.
        if (supabaseUrl.isBlank()) {
            throw IllegalStateException("SUPABASE_URL is missing. Put SUPABASE_URL and SUPABASE_ANON_KEY into android/local.properties")
        }

        if (supabaseAnonKey.isBlank()) {
            throw IllegalStateException("SUPABASE_ANON_KEY is missing. Put SUPABASE_URL and SUPABASE_ANON_KEY into android/local.properties")
        }

        return createSupabaseClient(
            supabaseUrl = supabaseUrl,
            supabaseKey = supabaseAnonKey
        ) {
            install(Auth) {
                sessionManager = SettingsSessionManager()
                // The session is restored at startup and saved on each change through the session
                // manager. This is separate from the copy kept by AuthLocalStore.
                autoLoadFromStorage = true
                autoSaveToStorage = true
                alwaysAutoRefresh = true
            }
            install(Postgrest)
            install(Storage)
            install(Realtime)
        }
    }
}
