/*
 * Builds one Supabase client, one JSON configuration and a local auth store, then passes them to
 * each repository and helper that needs them, so every data class works through the same client
 * instance. All members are created eagerly when the container is constructed, and the public
 * properties are typed as domain interfaces where one exists.
 */
package com.lanrivik.android

import android.content.Context
import com.lanrivik.android.data.repository.BackendPushTokenRepository
import com.lanrivik.android.data.repository.SupabaseAuthRepository
import com.lanrivik.android.data.repository.SupabaseCallRepository
import com.lanrivik.android.data.repository.SupabaseChatRepository
import com.lanrivik.android.data.repository.SupabaseMessageRepository
import com.lanrivik.android.data.repository.SupabaseProfileRepository
import com.lanrivik.android.data.repository.SupabaseStorageUploader
import com.lanrivik.android.data.supabase.AuthLocalStore
import com.lanrivik.android.data.supabase.SupabaseProvider
import com.lanrivik.android.domain.repository.AuthRepository
import com.lanrivik.android.domain.repository.CallRepository
import com.lanrivik.android.domain.repository.ChatRepository
import com.lanrivik.android.domain.repository.MessageRepository
import com.lanrivik.android.domain.repository.ProfileRepository
import com.lanrivik.android.domain.repository.PushTokenRepository
import com.lanrivik.android.util.FileUploadResolver
import io.github.jan.supabase.SupabaseClient
import kotlinx.serialization.json.Json

class AppContainer(context: Context) {
    /**
     * The application context is kept instead of the given one, so an Activity passed in is not
     * retained for the container's lifetime.
     */
    private val appContext = context.applicationContext
    /**
     * Unknown keys in server payloads are skipped rather than failing decoding. With explicitNulls
     * off, null properties are left out when encoding, and missing keys decode as null for
     * nullable fields.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * This single client instance goes to every repository below, so they share its configuration
     * and state.
     */
    private val supabaseClient = SupabaseProvider.createClient(appContext)
    private val authLocalStore = AuthLocalStore(appContext)

    /**
     * Only the auth repository also receives the local store.
     */
    val authRepository: AuthRepository = SupabaseAuthRepository(supabaseClient, authLocalStore)
    val profileRepository: ProfileRepository = SupabaseProfileRepository(supabaseClient)
    val chatRepository: ChatRepository = SupabaseChatRepository(supabaseClient, json)
    val messageRepository: MessageRepository = SupabaseMessageRepository(supabaseClient, json)
    val callRepository: CallRepository = SupabaseCallRepository(supabaseClient, json)
    /**
     * The push token repository is the only repository that also takes the context.
     */
    val pushTokenRepository: PushTokenRepository = BackendPushTokenRepository(
        context = appContext,
        supabase = supabaseClient,
        json = json,
    )
    val storageUploader: SupabaseStorageUploader = SupabaseStorageUploader(supabaseClient)
    val fileUploadResolver: FileUploadResolver = FileUploadResolver(appContext)
}
