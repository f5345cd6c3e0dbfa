/*
 * Runs chat scenarios against the test backend, with a real MainViewModel signed in before each
 * test. Other users come from peer; their clients are wrapped in Supabase repositories so they can
 * create chats and send messages as a second party. Results are read from uiState once awaitMain
 * has let the model's coroutines advance, and some checks read the server's stored rows directly.
 */
package com.lanrivik.android

import android.net.Uri
import com.lanrivik.android.TestBackend.app
import com.lanrivik.android.TestBackend.awaitMain
import com.lanrivik.android.TestBackend.peer
import com.lanrivik.android.TestBackend.server
import com.lanrivik.android.TestBackend.signInApp
import com.lanrivik.android.data.repository.SupabaseChatRepository
import com.lanrivik.android.data.repository.SupabaseMessageRepository
import com.lanrivik.android.domain.model.Attachment
import com.lanrivik.android.domain.model.ChatType
import com.lanrivik.android.domain.model.MessageType
import com.lanrivik.android.ui.MainViewModel
import com.lanrivik.android.ui.chatListTitle
import com.lanrivik.android.ui.toggleMemberUsername
import java.io.ByteArrayInputStream
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatFlowTest {
    @get:Rule
    val backend = BackendRule()

    /**
     * Unknown fields are ignored and null fields are left out when encoding; the peers'
     * repositories get these settings.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private lateinit var vm: MainViewModel

    @Before
    fun signIn() {
        vm = MainViewModel(app, app.appContainer)
        signInApp(vm, "me@example.com", "me_user", "Я")
    }

    /**
     * Looks the peer up by username, asks the model to open or create the direct chat, and waits
     * for the callback to report the chat's id.
     */
    private fun openDirect(username: String): String {
        val profile = runBlocking { app.appContainer.profileRepository.getProfileByUsername(username)!! }
        var opened: String? = null
        vm.openOrCreateDirect(profile) { opened = it }
        awaitMain { opened != null }
        return opened!!
    }

    @Test
    fun chatListShowsNewestFirstWithPreviews() {
        val (annClient, _) = peer("ann@example.com", "ann_peer", "Анна")
        val (bobClient, _) = peer("bob@example.com", "bob_peer", "Боб")
        runBlocking {
            // Me is named once with "@" and once without; both forms resolve to the same user.
            val annChat = SupabaseChatRepository(annClient, json).createChat(ChatType.DIRECT, null, listOf("@me_user"))
            SupabaseMessageRepository(annClient, json).sendText(annChat, "Привет")
            val bobChat = SupabaseChatRepository(bobClient, json).createChat(ChatType.DIRECT, null, listOf("me_user"))
            SupabaseMessageRepository(bobClient, json).sendVoice(bobChat, Attachment("v.m4a", "audio/m4a", "u", "p", 3, 900))
        }
        awaitMain { vm.uiState.value.chats.size == 2 }
        val me = vm.uiState.value.me!!.id
        val chats = vm.uiState.value.chats
        // Bob's chat has the later message, so it is listed first, and each title is the peer's
        // display name.
        assertEquals(listOf("Боб", "Анна"), chats.map { chatListTitle(it, me) })
        // A voice message shows a fixed label in the preview.
        assertEquals(listOf("Голосовое сообщение", "Привет"), chats.map { it.lastMessage?.label })
    }

    @Test
    fun searchOpensDirectChatAndReusesIt() {
        val (_, ann) = peer("ann@example.com", "ann_peer", "Анна")
        // The leading "@" starts a username search, and the upper-case term still finds ann_peer.
        vm.updateSearchQuery("@AN")
        awaitMain { vm.uiState.value.searchResults.isNotEmpty() }
        assertEquals(listOf(ann), vm.uiState.value.searchResults)

        val first = openDirect("ann_peer")
        // Opening a chat from the search clears the query.
        assertEquals("", vm.uiState.value.searchQuery)
        assertEquals(first, openDirect("ann_peer"))
        // Opening the same peer twice returns the first id and stores only one chat row.
        assertEquals(1, server.rows("chats").size)
    }

    @Test
    fun groupNeedsKnownMembers() {
        peer("ann@example.com", "ann_peer", "Анна")
        peer("bob@example.com", "bob_peer", "Боб")
        vm.createChat(ChatType.GROUP, "Команда", "@ann_peer @nobody")
        awaitMain { vm.uiState.value.errorMessage != null }
        // One unknown member fails the whole request with an error that names it, and no chat row
        // is written.
        assertEquals("User not found: @nobody", vm.uiState.value.errorMessage)
        assertTrue(server.rows("chats").isEmpty())

        var created: String? = null
        // toggleMemberUsername adds bob_peer to the member text, so both known peers are invited.
        vm.createChat(ChatType.GROUP, "Команда", toggleMemberUsername("@ann_peer", "bob_peer")) { created = it }
        awaitMain { created != null }
        assertEquals("Группа создана", vm.uiState.value.infoMessage)
        val group = vm.uiState.value.chats.single { it.id == created }
        assertEquals("Команда", group.title)
        // The creator becomes a member too, next to both invited users.
        assertEquals(setOf("me_user", "ann_peer", "bob_peer"), group.members.map { it.username }.toSet())
    }

    @Test
    fun openChatReadsRepliesAndSendsTextFileAndVoice() {
        val (annClient, _) = peer("ann@example.com", "ann_peer", "Анна")
        val chatId = openDirect("ann_peer")
        vm.sendText("  Привет  ")
        // The body is trimmed before it is sent.
        awaitMain { vm.uiState.value.messages.map { it.body } == listOf("Привет") }
        runBlocking { SupabaseMessageRepository(annClient, json).sendText(chatId, "И тебе") }
        // Ann's reply appears through the model's own refresh, with no call from the test.
        awaitMain { vm.uiState.value.messages.map { it.body } == listOf("Привет", "И тебе") }

        val bytes = "pdf bytes".toByteArray()
        val uri = Uri.parse("content://docs/report.pdf")
        // The shadow content resolver returns these bytes when the model opens the uri.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        vm.sendAttachment(uri)
        awaitMain { vm.uiState.value.messages.any { it.type == MessageType.FILE } }
        val file = vm.uiState.value.messages.single { it.type == MessageType.FILE }.attachment!!
        assertEquals("report.pdf", file.name)
        // The stored file takes its name from the uri, and its url serves back the same bytes.
        assertArrayEquals(bytes, URL(file.url).readBytes())

        // The host has no microphone: stand in for it by writing the recording's bytes.
        vm.startVoiceRecording()
        assertTrue(vm.uiState.value.isRecordingVoice)
        // Exactly one voice_ file must be in the cache while recording; 64 bytes of ones are
        // written into it.
        app.cacheDir.listFiles()!!.single { it.name.startsWith("voice_") }.writeBytes(ByteArray(64) { 1 })
        vm.stopVoiceRecordingAndSend()
        awaitMain { vm.uiState.value.messages.any { it.type == MessageType.VOICE } }
        assertEquals("Голосовое отправлено", vm.uiState.value.infoMessage)
        // The attachment size equals the 64 bytes written to the file.
        assertEquals(64L, vm.uiState.value.messages.single { it.type == MessageType.VOICE }.attachment!!.sizeBytes)

        vm.startVoiceRecording()
        vm.cancelVoiceRecording()
        assertFalse(vm.uiState.value.isRecordingVoice)
        // Cancelling stops the recording and deletes the voice_ file.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("voice_") })
    }
}
