package com.lanrivik.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanrivik.android.domain.model.ChatSummary
import com.lanrivik.android.domain.model.Profile
import com.lanrivik.android.ui.MainUiState
import com.lanrivik.android.ui.buildGroupQuickContacts
import com.lanrivik.android.ui.chatListSubtitle
import com.lanrivik.android.ui.chatListTitle
import com.lanrivik.android.ui.chatSortTimestamp
import com.lanrivik.android.ui.components.GlassPanel
import com.lanrivik.android.ui.components.ProfileAvatar
import com.lanrivik.android.ui.components.TelegramBackdrop
import com.lanrivik.android.ui.components.brandButtonColors
import com.lanrivik.android.ui.components.dangerButtonColors
import com.lanrivik.android.ui.components.ghostButtonColors
import com.lanrivik.android.ui.components.glassFieldColors
import com.lanrivik.android.ui.directPeer
import com.lanrivik.android.ui.parseMemberUsernames
import com.lanrivik.android.ui.themeToggleLabel
import com.lanrivik.android.ui.toggleMemberUsername
import com.lanrivik.android.util.normalizeUsername

/**
 * Chat list with the @username search, group creation and the account actions.
 * onOpenChat only navigates; onSelectChat, onOpenDirect and onCreateGroup select the chat.
 */
@Composable
fun ChatsScreen(
    uiState: MainUiState,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onOpenDirect: (profile: Profile, onReady: (String) -> Unit) -> Unit,
    onSelectChat: (String) -> Unit,
    onCreateGroup: (title: String, members: String, onReady: (String) -> Unit) -> Unit,
    onSignOut: () -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenProfile: () -> Unit,
) {
    val myId = uiState.me?.id.orEmpty()
    var groupTitle by remember { mutableStateOf("") }
    var groupMembers by remember { mutableStateOf("") }

    TelegramBackdrop {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            GlassPanel(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text("Чаты", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Button(onClick = onToggleTheme, colors = ghostButtonColors()) {
                            Text(themeToggleLabel(darkTheme))
                        }
                        Button(onClick = onOpenProfile, colors = ghostButtonColors()) { Text("Профиль") }
                        Button(onClick = onSignOut, colors = dangerButtonColors()) { Text("Выйти") }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = onSearchQueryChange,
                label = { Text("Поиск по @username") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = glassFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            if (uiState.isSearchLoading) {
                Text("Поиск...", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp))
            }
            uiState.searchError?.let { error ->
                Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 6.dp))
            }
            for (profile in uiState.searchResults) {
                Spacer(Modifier.height(8.dp))
                ProfileRow(profile = profile, onClick = { onOpenDirect(profile) { chatId -> onOpenChat(chatId) } })
            }

            Spacer(Modifier.height(12.dp))
            if (uiState.chats.isEmpty()) {
                Text("Чатов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            for (chat in uiState.chats.sortedByDescending(::chatSortTimestamp)) {
                ChatRow(
                    chat = chat,
                    myId = myId,
                    onClick = {
                        onSelectChat(chat.id)
                        onOpenChat(chat.id)
                    },
                )
                Spacer(Modifier.height(8.dp))
            }

            Spacer(Modifier.height(12.dp))
            GlassPanel(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 14.dp),
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text("Новая группа", color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = groupTitle,
                        onValueChange = { groupTitle = it },
                        label = { Text("Название группы") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = glassFieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = groupMembers,
                        onValueChange = { groupMembers = it },
                        label = { Text("Участники: @username через пробел") },
                        shape = RoundedCornerShape(12.dp),
                        colors = glassFieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    val selected = parseMemberUsernames(groupMembers)
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        for (contact in buildGroupQuickContacts(uiState.chats, myId)) {
                            FilterChip(
                                selected = contact.username.normalizeUsername() in selected,
                                onClick = { groupMembers = toggleMemberUsername(groupMembers, contact.username) },
                                label = { Text("@${contact.username}") },
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            onCreateGroup(groupTitle, groupMembers) { chatId ->
                                groupTitle = ""
                                groupMembers = ""
                                onOpenChat(chatId)
                            }
                        },
                        enabled = !uiState.isBusy,
                        colors = brandButtonColors(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Создать группу") }
                }
            }
        }
    }
}

@Composable
private fun ProfileRow(profile: Profile, onClick: () -> Unit) {
    GlassPanel(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        contentPadding = PaddingValues(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfileAvatar(name = profile.displayName.ifBlank { profile.username }, url = profile.avatarUrl, size = 40)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(profile.displayName, color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.SemiBold)
                Text("@${profile.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun ChatRow(chat: ChatSummary, myId: String, onClick: () -> Unit) {
    val title = chatListTitle(chat, myId)
    GlassPanel(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        contentPadding = PaddingValues(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfileAvatar(name = title, url = directPeer(chat, myId)?.avatarUrl, size = 44)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(title, color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(chatListSubtitle(chat, myId), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(
                    chat.lastMessage?.label ?: "Нет сообщений",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
