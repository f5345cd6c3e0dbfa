/*
 * Checks the call screens inside Robolectric activities: the answer and reject buttons of the
 * incoming screen, the permission request of the call screen and the foreground service that keeps
 * a notification during an outgoing call. The empty Compose rule finds screens in whatever
 * activity ActivityScenario launches. Started activities and services are read back from the
 * shadow application, whose queues hand out each recorded intent only once.
 */
package com.lanrivik.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanrivik.android.TestBackend.app
import com.lanrivik.android.TestBackend.awaitMain
import com.lanrivik.android.call.CallActivity
import com.lanrivik.android.call.CallForegroundService
import com.lanrivik.android.call.CallIntentFactory
import com.lanrivik.android.call.IncomingCallActivity
import com.lanrivik.android.domain.model.CallMode
import com.lanrivik.android.domain.model.CallSignalType
import com.lanrivik.android.domain.model.CallStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallScreensTest : TwoUsersWithDirectChat() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A node matches if its text contains the given text, and any number of matching nodes counts
     * as shown.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Opens the incoming screen as a video call from Ann, passing the call's fields as string
     * extras with the mode as its enum name.
     */
    private fun incomingScreen(callId: String): ActivityScenario<IncomingCallActivity> = ActivityScenario.launch(
        Intent(app, IncomingCallActivity::class.java)
            .putExtra("call_id", callId)
            .putExtra("chat_id", chatId)
            .putExtra("peer_id", ann.id)
            .putExtra("peer_name", "Анна")
            .putExtra("call_mode", "VIDEO"),
    )

    @Test
    fun incomingScreenShowsCallerAndAnswerOpensTheCall() {
        val callId = runBlocking { annCalls.createOutgoingCall(chatId, me.id, CallMode.VIDEO).id }
        incomingScreen(callId).use {
            awaitMain { shows("Анна") && shows("Входящий видеозвонок") }
            compose.onNodeWithText("Принять", substring = true).performClick()
            // Answering must start CallActivity with the same call id and is_incoming set;
            // nextStartedActivity returns the intent that the button recorded.
            val call = shadowOf(app).nextStartedActivity
            assertEquals(CallActivity::class.java.name, call.component?.className)
            assertEquals(callId, call.getStringExtra("call_id"))
            assertTrue(call.getBooleanExtra("is_incoming", false))
        }
    }

    @Test
    fun rejectMarksTheCallRejectedAndSignalsTheCaller() {
        val callId = runBlocking { annCalls.createOutgoingCall(chatId, me.id, CallMode.AUDIO).id }
        incomingScreen(callId).use { scenario ->
            awaitMain { shows("Отклонить") }
            compose.onNodeWithText("Отклонить", substring = true).performClick()
            // Rejecting must send a REJECT signal, mark the session REJECTED and finish the
            // activity.
            awaitMain { runBlocking { annCalls.getSignals(callId) }.any { it.type == CallSignalType.REJECT } }
            assertEquals(CallStatus.REJECTED, runBlocking { annCalls.getCallSession(callId)!!.status })
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun deniedPermissionsEndTheCall() {
        ActivityScenario.launch<CallActivity>(CallIntentFactory.outgoingIntent(app, chatId, ann.id, "Анна", null, CallMode.VIDEO)).use { scenario ->
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            // waitForIdle lets the screen compose and reach its permission request before the
            // shadow is checked.
            awaitMain { compose.waitForIdle(); shadowOf(activity).lastRequestedPermission != null }
            val request = shadowOf(activity).lastRequestedPermission
            // A video call asks for the microphone first and the camera second.
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), request.requestedPermissions.toList())
            // Both permissions come back denied, one result for each requested entry, and the
            // activity must then finish.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
            awaitMain { compose.waitForIdle(); activity.isFinishing }
        }
    }

    @Test
    fun ongoingCallKeepsANotificationUntilItCloses() {
        // The microphone is granted up front, so the audio call skips the permission request and
        // goes on to start the service.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch<CallActivity>(CallIntentFactory.outgoingIntent(app, chatId, ann.id, "Анна", null, CallMode.AUDIO)).use {
            var started: Intent? = null
            // nextStartedService hands each intent out only once, so the intent is kept in started
            // as soon as it is found.
            awaitMain(stepMs = 20) { compose.waitForIdle(); shadowOf(app).nextStartedService?.also { started = it } != null }
            assertEquals(CallForegroundService::class.java.name, started!!.component?.className)
            // Robolectric only records the start, so the service is built and started here from
            // the recorded intent to read its notification.
            val service = Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1).get()
            val notification = shadowOf(service).lastForegroundNotification
            // "android.title" and "android.text" are the standard notification extras for title
            // and text.
            assertEquals("Звонок: Анна", notification.extras.getString("android.title"))
            assertEquals("Голосовой звонок", notification.extras.getString("android.text"))

            val callId = runBlocking { annCalls.getLatestIncomingCall()!!.id }
            // Ann answers BUSY, which must end the call and stop the service.
            runBlocking { annCalls.sendSignal(callId, chatId, CallSignalType.BUSY, kotlinx.serialization.json.JsonObject(emptyMap())) }
            var stopped: Intent? = null
            awaitMain(stepMs = 20) { compose.waitForIdle(); shadowOf(app).nextStoppedService?.also { stopped = it } != null }
            assertEquals(CallForegroundService::class.java.name, stopped!!.component?.className)
        }
    }
}
