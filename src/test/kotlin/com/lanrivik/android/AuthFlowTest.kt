/*
 * Drives MainViewModel's sign-in, restart and sign-out paths on Robolectric against the stub
 * server. BackendRule empties the server and the stored Supabase session before each test, and
 * awaitMain moves the main looper's clock until the state reaches the expected stage. Each action
 * must wait for its stage, because local validation errors appear at once while server answers
 * arrive later. A restart is a new AppContainer over the same application, so only persisted state
 * carries over.
 */
package com.lanrivik.android

import android.content.Context
import com.lanrivik.android.TestBackend.app
import com.lanrivik.android.TestBackend.awaitMain
import com.lanrivik.android.TestBackend.server
import com.lanrivik.android.TestBackend.signInApp
import com.lanrivik.android.ui.AuthStage
import com.lanrivik.android.ui.MainViewModel
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule
    val backend = BackendRule()

    /**
     * The default shares the app's container; passing a fresh AppContainer(app) stands for a cold
     * start.
     */
    private fun newViewModel(container: AppContainer = app.appContainer) = MainViewModel(app, container)

    @Test
    fun newUserSignsInWithEmailCodeAndSetsUpProfile() {
        val vm = newViewModel()
        awaitMain { !vm.uiState.value.isInitializing }
        assertEquals(AuthStage.REQUEST_OTP, vm.uiState.value.stage)

        // Asserted without waiting, because a malformed email is rejected locally before any
        // request.
        vm.requestOtp("not-an-email")
        assertEquals("Введите корректный email", vm.uiState.value.errorMessage)

        vm.requestOtp(" Ann@Example.com ")
        awaitMain { vm.uiState.value.stage == AuthStage.VERIFY_OTP }
        assertEquals("ann@example.com", vm.uiState.value.otpEmail)
        val code = server.lastCodeFor("ann@example.com")!!

        vm.verifyOtp("ann@example.com", "12")
        assertEquals("Код должен содержать 4-8 цифр", vm.uiState.value.errorMessage)
        // Always sends a wrong code: "111111" when the issued code is "000000", otherwise
        // "000000".
        vm.verifyOtp("ann@example.com", if (code == "000000") "111111" else "000000")
        // Waiting for isBusy to clear as well makes sure the rejected attempt has finished before
        // the stage is checked.
        awaitMain { vm.uiState.value.errorMessage != null && !vm.uiState.value.isBusy }
        assertEquals(AuthStage.VERIFY_OTP, vm.uiState.value.stage)

        vm.verifyOtp("ann@example.com", code)
        awaitMain { vm.uiState.value.stage == AuthStage.PROFILE_SETUP }

        // "ab" has 2 characters, below the 4 that isValidUsername requires, so it fails locally.
        vm.saveProfile("ab", "Анна", null)
        assertEquals("Username: 4-48 символов, только a-z, 0-9 и _", vm.uiState.value.errorMessage)
        // normalizeUsername turns "@Ann_1" into "ann_1", and the display name is trimmed to
        // "Анна".
        vm.saveProfile("@Ann_1", " Анна ", null)
        awaitMain { vm.uiState.value.stage == AuthStage.READY }
        assertEquals("ann_1", vm.uiState.value.me?.username)
        assertEquals("Анна", vm.uiState.value.me?.displayName)
    }

    @Test
    fun confirmedAddressWithoutSessionAsksForTheNewSignInCode() {
        // With confirmSignups on, the first code only confirms the address, so the stage stays
        // VERIFY_OTP and a later code signs in.
        server.confirmSignups = true
        val vm = newViewModel()
        awaitMain { !vm.uiState.value.isInitializing }
        vm.requestOtp("eve@example.com")
        awaitMain { vm.uiState.value.stage == AuthStage.VERIFY_OTP }
        val confirmation = server.lastCodeFor("eve@example.com")!!

        vm.verifyOtp("eve@example.com", confirmation)
        awaitMain { vm.uiState.value.infoMessage?.startsWith("Почта подтверждена") == true }
        assertEquals(AuthStage.VERIFY_OTP, vm.uiState.value.stage)
        assertNull(vm.uiState.value.errorMessage)

        // lastCodeFor now returns the code issued after the confirmation, not the one used above.
        vm.verifyOtp("eve@example.com", server.lastCodeFor("eve@example.com")!!)
        awaitMain { vm.uiState.value.stage == AuthStage.PROFILE_SETUP }
    }

    @Test
    fun pendingEmailSurvivesRestartAndStagesSwitch() {
        val vm = newViewModel()
        awaitMain { !vm.uiState.value.isInitializing }
        vm.requestOtp("bob@example.com")
        awaitMain { vm.uiState.value.stage == AuthStage.VERIFY_OTP }

        // The email that was waiting for its code is restored from storage, and switching stages
        // keeps working without a new request.
        val restarted = newViewModel(AppContainer(app))
        awaitMain { !restarted.uiState.value.isInitializing }
        assertEquals(AuthStage.VERIFY_OTP, restarted.uiState.value.stage)
        assertEquals("bob@example.com", restarted.uiState.value.otpEmail)
        restarted.openRequestStage()
        assertEquals(AuthStage.REQUEST_OTP, restarted.uiState.value.stage)
        restarted.openVerifyStage()
        assertEquals(AuthStage.VERIFY_OTP, restarted.uiState.value.stage)
    }

    @Test
    fun storedSessionIsRestoredFromStorageThenFromBackup() {
        signInApp(newViewModel(), "cat@example.com", "cat_1", "Кот")

        val restarted = newViewModel(AppContainer(app))
        awaitMain { restarted.uiState.value.stage == AuthStage.READY }
        assertEquals("cat_1", restarted.uiState.value.me?.username)

        // Without supabase-kt's own stored session, AuthLocalStore's backup restores it.
        Preferences.userRoot().let { root -> root.childrenNames().forEach { root.node(it).removeNode() }; root.clear() }
        val fromBackup = newViewModel(AppContainer(app))
        awaitMain { fromBackup.uiState.value.stage == AuthStage.READY }
        assertEquals("cat_1", fromBackup.uiState.value.me?.username)
    }

    @Test
    fun signOutUnregistersPushTokenAndClearsSession() {
        val vm = newViewModel()
        signInApp(vm, "dan@example.com", "dan_1", "Дан")
        // With Firebase's options blank, signing in registers no token.
        assertEquals(emptyMap<String, Any>(), server.pushTokens)
        // Sign-in registered no token, so the helper posts one directly and the server then holds
        // exactly one.
        registerPushToken("fcm-token-1")
        assertEquals(1, server.pushTokens.size)
        vm.signOut()
        awaitMain { vm.uiState.value.stage == AuthStage.REQUEST_OTP && vm.uiState.value.me == null }
        assertEquals("Вы вышли из аккаунта", vm.uiState.value.infoMessage)
        assertEquals(emptyMap<String, Any>(), server.pushTokens)

        // After sign-out, a cold start lands on REQUEST_OTP with no user, so no session survived
        // in either store.
        val restarted = newViewModel(AppContainer(app))
        awaitMain { !restarted.uiState.value.isInitializing }
        assertEquals(AuthStage.REQUEST_OTP, restarted.uiState.value.stage)
        assertNull(restarted.uiState.value.me)
    }

    @Test
    fun refusedUnregisterKeepsTheTokenForALaterAttempt() {
        signInApp(newViewModel(), "eve@example.com", "eve_1", "Ева")
        val pushState = app.getSharedPreferences("mobile_push_state", Context.MODE_PRIVATE)
        // commit writes synchronously, so the repository reads this token on the next line.
        pushState.edit().putString("last_registered_token", "fcm-token-2").commit()
        // The server forgets the session, so the push API answers 401.
        server.reset()
        // After the reset, unregistering fails, and the stored token is kept so a later attempt
        // can retry it.
        assertTrue(runCatching { runBlocking { app.appContainer.pushTokenRepository.unregisterCurrentToken() } }.isFailure)
        assertEquals("fcm-token-2", pushState.getString("last_registered_token", null))
    }
}
