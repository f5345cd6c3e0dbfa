package com.lanrivik.android

import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.lanrivik.android.data.repository.SupabaseCallRepository
import com.lanrivik.android.data.repository.SupabaseChatRepository
import com.lanrivik.android.data.repository.SupabaseProfileRepository
import com.lanrivik.android.data.supabase.AuthLocalStore
import com.lanrivik.android.domain.model.ChatType
import com.lanrivik.android.domain.model.Profile
import com.lanrivik.android.ui.AuthStage
import com.lanrivik.android.ui.MainViewModel
import com.lanrivik.stubs.StubServer
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The stand-in server for the whole test JVM, on the port BuildConfig points the app at. */
object TestBackend {
    val server: StubServer by lazy {
        StubServer(URI(BuildConfig.SUPABASE_URL).port, BuildConfig.SUPABASE_ANON_KEY).also { it.start() }
    }

    val app: LanriVikApp get() = ApplicationProvider.getApplicationContext()

    /** Fresh server state and no stored Supabase session (supabase-kt keeps it in Java Preferences). */
    fun reset() {
        server.reset()
        val root = Preferences.userRoot()
        root.childrenNames().forEach { root.node(it).removeNode() }
        root.clear()
        root.flush()
    }

    /**
     * Until [condition] holds (at most [timeoutMs] of real time), lets the main looper's clock run [stepMs]
     * for every 10 ms of real time: polling uses delay on Main while the server answers in real time.
     */
    fun awaitMain(timeoutMs: Long = 20_000, stepMs: Long = 100, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** Signs the app's own user in through the view model, as the sign-in screens do. */
    fun signInApp(vm: MainViewModel, email: String, username: String, displayName: String) {
        awaitMain { !vm.uiState.value.isInitializing }
        vm.requestOtp(email)
        awaitMain { server.lastCodeFor(email) != null && vm.uiState.value.stage == AuthStage.VERIFY_OTP }
        vm.verifyOtp(email, server.lastCodeFor(email)!!)
        awaitMain { vm.uiState.value.stage == AuthStage.PROFILE_SETUP }
        vm.saveProfile(username, displayName, null)
        awaitMain { vm.uiState.value.stage == AuthStage.READY }
    }

    /** A second user with a client of its own, for the other side of a chat or call. */
    fun peer(email: String, username: String, displayName: String): Pair<SupabaseClient, Profile> = runBlocking {
        val client = createSupabaseClient(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY) {
            install(Auth) {
                sessionManager = MemorySessionManager()
                autoLoadFromStorage = false
            }
            install(Postgrest)
            install(Storage)
        }
        client.auth.signInWith(OTP) { this.email = email }
        client.auth.verifyEmailOtp(OtpType.Email.EMAIL, email, server.lastCodeFor(email)!!)
        client to SupabaseProfileRepository(client).upsertProfile(email, username, displayName, null)
    }
}

/** Per test: the stand-in's state and the stored sessions start empty. */
class BackendRule : ExternalResource() {
    override fun before() = TestBackend.reset()
}

/** Registers this device's token at the push API as a configured Firebase would (its options are blank here). */
fun registerPushToken(token: String) {
    val accessToken = AuthLocalStore(TestBackend.app).readSessionBackup()!!.accessToken
    val deviceId = Settings.Secure.getString(TestBackend.app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty().ifBlank { "android-device" }
    val connection = URL(BuildConfig.PUSH_API_BASE_URL + "/api/mobile/push-token").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Authorization", "Bearer $accessToken")
    connection.setRequestProperty("Content-Type", "application/json")
    connection.outputStream.use { it.write("""{"token":"$token","deviceId":"$deviceId","appVersion":"t","platform":"android"}""".toByteArray()) }
    check(connection.responseCode == 200)
}

/** The app's user signed in, and Ann, with a client of her own, in a direct chat with them. */
abstract class TwoUsersWithDirectChat {
    @get:Rule
    val backend = BackendRule()

    protected val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    protected lateinit var me: Profile
    protected lateinit var ann: Profile
    protected lateinit var annCalls: SupabaseCallRepository
    protected lateinit var chatId: String

    @Before
    fun twoUsersWithDirectChat() {
        val vm = MainViewModel(TestBackend.app, TestBackend.app.appContainer)
        TestBackend.signInApp(vm, "me@example.com", "me_user", "Я")
        me = vm.uiState.value.me!!
        val (annClient, annProfile) = TestBackend.peer("ann@example.com", "ann_peer", "Анна")
        ann = annProfile
        annCalls = SupabaseCallRepository(annClient, json)
        chatId = runBlocking { SupabaseChatRepository(annClient, json).createChat(ChatType.DIRECT, null, listOf("me_user")) }
    }
}
