/*
 * Drives MainActivity's Compose screens end to end against the test backend. It covers sign-in by
 * emailed code, keeping the theme, profile editing, going from search into a chat with call
 * buttons, the incoming call prompt and the app's behaviour while the server is down. signedIn
 * takes the activity's own MainViewModel, so the test signs in through the same uiState that the
 * screens render. Peers and their repositories act as other users, and started activities are read
 * from the shadow application.
 */
package com.lanrivik.android

import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.lanrivik.android.TestBackend.app
import com.lanrivik.android.TestBackend.awaitMain
import com.lanrivik.android.TestBackend.peer
import com.lanrivik.android.TestBackend.server
import com.lanrivik.android.TestBackend.signInApp
import com.lanrivik.android.call.CallActivity
import com.lanrivik.android.call.IncomingCallActivity
import com.lanrivik.android.data.repository.SupabaseCallRepository
import com.lanrivik.android.data.repository.SupabaseChatRepository
import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.domain.model.ChatType
import com.lanrivik.android.ui.MainViewModel
import com.lanrivik.android.ui.theme.ThemePreferenceStore
import java.io.ByteArrayInputStream
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessengerAppTest {
    /**
     * This is not a rule by itself; the chain below wraps it.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * BackendRule is the outer rule, so the backend is up before MainActivity launches and stays
     * up while the activity is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BackendRule()).around(compose)

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun signedIn(): MainViewModel {
        // ViewModelProvider on the activity yields the instance the screens already use, not a new
        // one.
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        signInApp(vm, "me@example.com", "me_user", "Я")
        // The user counts as signed in once the chat list title "Чаты" is on screen.
        awaitMain { shows("Чаты") }
        return vm
    }

    @Test
    fun newUserSignsInOnScreen() {
        // A new user first sees the email step; after the code, an unknown account is asked for a
        // username and chat name before the chat list appears.
        awaitMain { shows("Далее") }
        assertTrue(shows("У меня уже есть код"))
        compose.onNodeWithText("Email").performTextInput("ann@example.com")
        compose.onNodeWithText("Далее").performClick()
        awaitMain { shows("Войти") }
        // The code is read back from what the test server issued for this email.
        compose.onNodeWithText("Код подтверждения").performTextInput(server.lastCodeFor("ann@example.com")!!)
        compose.onNodeWithText("Войти").performClick()
        awaitMain { shows("Завершить вход") }
        compose.onNodeWithText("Username (уникальный)").performTextInput("ann_1")
        compose.onNodeWithText("Имя в чате").performTextInput("Анна")
        compose.onNodeWithText("Завершить вход").performClick()
        awaitMain { shows("Чаты") && shows("Выйти") }
    }

    @Test
    fun themeChoiceIsKeptAcrossRestarts() {
        signedIn()
        compose.onNodeWithText("Тёмная тема").performClick()
        awaitMain { shows("Светлая тема") }
        assertTrue(ThemePreferenceStore(app).isDarkTheme())
        // recreate rebuilds the activity, so the label stays "Светлая тема" only if the dark
        // choice is read back from storage.
        compose.activityRule.scenario.recreate()
        awaitMain { shows("Светлая тема") }
    }

    @Test
    fun profileScreenSavesNamesAndAvatar() {
        val vm = signedIn()
        compose.onNodeWithText("Профиль").performClick()
        awaitMain { shows("Сохранить") }
        compose.onNodeWithText("Имя").performTextReplacement("Анна Мария")
        compose.onNodeWithText("Сохранить").performClick()
        awaitMain { vm.uiState.value.me?.displayName == "Анна Мария" }

        // The name is saved through the screen; the avatar is then saved through the model, with
        // the same username and name passed again.
        val avatar = Uri.parse("content://photos/me.png")
        shadowOf(app.contentResolver).registerInputStream(avatar, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        vm.saveProfile("me_user", "Анна Мария", avatar)
        awaitMain { vm.uiState.value.me?.avatarUrl != null }
        // The avatar url serves exactly the bytes read from the uri.
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(vm.uiState.value.me!!.avatarUrl).readBytes())
    }

    @Test
    fun searchOpensChatWhereTextIsSentAndCallsStart() {
        signedIn()
        peer("ann@example.com", "ann_peer", "Анна")
        compose.onNodeWithText("Поиск по @username").performTextInput("@ann")
        // The search result row shows the username with "@".
        awaitMain { shows("@ann_peer") }
        compose.onNodeWithText("@ann_peer").performClick()
        // Opening the chat shows its call buttons, and the test waits for "Видеозвонок".
        awaitMain { shows("Видеозвонок") }
        compose.onNodeWithText("Сообщение").performTextInput("Привет")
        compose.onNodeWithText("Отправить").performClick()
        awaitMain { shows("Привет") }

        compose.onNodeWithText("Видеозвонок").performClick()
        val call = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component?.className)
        assertEquals("Анна", call.getStringExtra("peer_name"))
        // The call starts CallActivity with the peer's display name and the mode as its enum name.
        assertEquals("VIDEO", call.getStringExtra("call_mode"))
    }

    @Test
    fun incomingCallOpensTheIncomingScreen() {
        val vm = signedIn()
        val (annClient, _) = peer("ann@example.com", "ann_peer", "Анна")
        val calls = SupabaseCallRepository(annClient, json)
        val chatId = runBlocking { SupabaseChatRepository(annClient, json).createChat(ChatType.DIRECT, null, listOf("me_user")) }
        awaitMain { vm.uiState.value.chats.isNotEmpty() }
        // Ann calls me once the chat has reached my list.
        val callId = runBlocking { calls.createOutgoingCall(chatId, vm.uiState.value.me!!.id, CallMode.AUDIO).id }
        var started: android.content.Intent? = null
        // The prompt opens the incoming screen from composition, so let Compose run while waiting.
        awaitMain { compose.waitForIdle(); shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(IncomingCallActivity::class.java.name, started!!.component?.className)
        assertEquals(callId, started!!.getStringExtra("call_id"))
        assertEquals("Анна", started!!.getStringExtra("peer_name"))
        // After the incoming screen is launched, the prompt is cleared from uiState.
        assertEquals(null, vm.uiState.value.incomingCallPrompt)
    }

    @Test
    fun serverOutageShowsErrorsWithoutCrashingAndACallLookupErrorOnce() {
        val vm = signedIn()
        val (annClient, _) = peer("ann@example.com", "ann_peer", "Анна")
        runBlocking { SupabaseChatRepository(annClient, json).createChat(ChatType.DIRECT, null, listOf("me_user")) }
        // The model selects Ann's new chat without any click.
        awaitMain { vm.uiState.value.selectedChatId != null }
        // Waits two seconds by the wall clock while awaitMain keeps the main looper running.
        fun runTwoSeconds() = System.currentTimeMillis().plus(2_000).let { end -> awaitMain { System.currentTimeMillis() > end } }
        // With the server down, the chat and message polls end with an error and every call lookup fails the same way.
        server.stop()
        try {
            runTwoSeconds()
            assertTrue(vm.uiState.value.errorMessage != null)
            // Once the notice is cleared, two more seconds of failures must not bring an error
            // back, so repeated failures are reported only once.
            vm.clearNotices()
            runTwoSeconds()
            assertNull(vm.uiState.value.errorMessage)
        } finally {
            // The server restarts even when an assertion fails, so the rule's teardown and later
            // tests find it running.
            server.start()
        }
    }
}
