/*
 * Renders the main screen: notice banners on top, then a loading spinner or the navigation host
 * below. The host switches between the sign-in route and the signed-in routes as the stage reaches
 * or leaves READY. Alongside this, an effect opens IncomingCallActivity for each incoming-call
 * prompt in the state and then tells the view model to clear it.
 */
package com.lanrivik.android.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanrivik.android.call.IncomingCallActivity
import com.lanrivik.android.domain.model.ChatType
import com.lanrivik.android.ui.components.NoticeBanners
import com.lanrivik.android.ui.screens.AuthScreen
import com.lanrivik.android.ui.screens.ChatScreen
import com.lanrivik.android.ui.screens.ChatsScreen
import com.lanrivik.android.ui.screens.ProfileScreen

/**
 * Root of the main screen: sign-in until the stage is READY, then chats, a chat and the profile.
 * It also opens the incoming-call screen for each prompt the view model publishes.
 */
@Composable
fun MessengerApp(
    viewModel: MainViewModel,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // The effect is keyed on the prompt, so each new prompt launches it once. Clearing the prompt
    // changes the key to null, which reruns the effect, and that run returns at once.
    LaunchedEffect(uiState.incomingCallPrompt) {
        val prompt = uiState.incomingCallPrompt ?: return@LaunchedEffect
        // The extras use the same keys CallActivity's intents use, but they carry no is_incoming
        // and target IncomingCallActivity instead.
        context.startActivity(
            Intent(context, IncomingCallActivity::class.java)
                .putExtra("call_id", prompt.callId)
                .putExtra("chat_id", prompt.chatId)
                .putExtra("peer_id", prompt.peerId)
                .putExtra("peer_name", prompt.peerName)
                .putExtra("peer_avatar_url", prompt.peerAvatarUrl)
                .putExtra("call_mode", prompt.mode.name),
        )
        // Called after the activity is started. The resulting state change resets the effect's
        // key.
        viewModel.clearIncomingCallPrompt(prompt.callId)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // A tap on the notice dismisses it.
        Box(modifier = Modifier.clickable(onClick = viewModel::clearNotices)) {
            NoticeBanners(infoMessage = uiState.infoMessage, errorMessage = uiState.errorMessage)
        }
        // weight(1f) gives the content all the height the banners leave.
        Box(modifier = Modifier.weight(1f)) {
            // Nothing is routed until initialisation ends, so MainNavHost first composes with a
            // settled stage.
            if (uiState.isInitializing) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text("Загрузка...", color = MaterialTheme.colorScheme.onBackground)
                }
            } else {
                // Only READY counts as signed in. Every other stage keeps the user on the auth
                // route.
                MainNavHost(uiState.stage == AuthStage.READY, viewModel, darkTheme, onToggleTheme)
            }
        }
    }
}

@Composable
private fun MainNavHost(
    ready: Boolean,
    viewModel: MainViewModel,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
) {
    // Remembered across recompositions, so a change of ready does not rebuild the back stack. The
    // effect below moves it instead.
    val navController = rememberNavController()
    // Signing in leaves the auth route; signing out (or losing the session) returns to it.
    LaunchedEffect(ready) {
        val onAuth = navController.currentDestination?.route == Routes.Auth
        // Navigates only when the current route disagrees with ready. For example, ready while on
        // auth goes to chats, not ready while on chats goes to auth, and ready while already on
        // chats does nothing.
        if (ready == onAuth) {
            navController.navigate(if (ready) Routes.Chats else Routes.Auth) {
                // Popping the whole graph inclusively leaves only the new destination, so Back
                // cannot cross the sign-in boundary.
                popUpTo(navController.graph.id) { inclusive = true }
            }
        }
    }

    NavHost(
        navController = navController,
        startDestination = if (ready) Routes.Chats else Routes.Auth,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Each destination reads the state itself, so the graph does not change with every state.
        composable(Routes.Auth) {
            val uiState by viewModel.uiState.collectAsState()
            AuthScreen(
                stage = uiState.stage,
                otpEmail = uiState.otpEmail,
                me = uiState.me,
                isSending = uiState.isBusy,
                onRequestOtp = viewModel::requestOtp,
                onVerifyOtp = viewModel::verifyOtp,
                onOpenVerify = viewModel::openVerifyStage,
                onBackToRequest = viewModel::openRequestStage,
                onSaveProfile = viewModel::saveProfile,
            )
        }
        composable(Routes.Chats) {
            val uiState by viewModel.uiState.collectAsState()
            // Group creation fixes the chat type to GROUP. Direct chats go through onOpenDirect
            // instead.
            ChatsScreen(
                uiState = uiState,
                darkTheme = darkTheme,
                onToggleTheme = onToggleTheme,
                onSearchQueryChange = viewModel::updateSearchQuery,
                onOpenDirect = viewModel::openOrCreateDirect,
                onSelectChat = viewModel::selectChat,
                onCreateGroup = { title, members, onReady -> viewModel.createChat(ChatType.GROUP, title, members, onReady) },
                onSignOut = viewModel::signOut,
                onOpenChat = { chatId -> navController.navigate(Routes.chat(chatId)) },
                onOpenProfile = { navController.navigate(Routes.Profile) },
            )
        }
        // The chatId argument comes from the back stack entry. If it is absent, ChatScreen
        // receives an empty string.
        composable(Routes.ChatDetails) { entry ->
            val uiState by viewModel.uiState.collectAsState()
            ChatScreen(
                chatId = entry.arguments?.getString("chatId").orEmpty(),
                uiState = uiState,
                onSendText = viewModel::sendText,
                onSendFile = { uri -> viewModel.sendAttachment(uri) },
                onStartVoice = viewModel::startVoiceRecording,
                onSendVoice = viewModel::stopVoiceRecordingAndSend,
                onCancelVoice = viewModel::cancelVoiceRecording,
                onBack = { navController.popBackStack() },
            )
        }
        composable(Routes.Profile) {
            val me = viewModel.uiState.collectAsState().value.me
            // Renders nothing while me is null, for example after sign-out but before the effect
            // returns to auth.
            if (me != null) {
                ProfileScreen(
                    me = me,
                    onBack = { navController.popBackStack() },
                    onSaveProfile = viewModel::saveProfile,
                )
            }
        }
    }
}
