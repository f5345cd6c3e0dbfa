/*
 * Pushes chat-list emissions into the view model's state and follows the selected chat's messages.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.domain.model.ChatSummary
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ObserveChatsCollector(private val vm: MainViewModel) : FlowCollector<List<ChatSummary>> {
    override suspend fun emit(value: List<ChatSummary>) {
        // An existing selection is kept; otherwise the first chat is picked, and an empty list
        // leaves it null.
        vm._uiState.update { state ->
            state.copy(
                chats = value,
                selectedChatId = state.selectedChatId ?: value.firstOrNull()?.id
            )
        }
        val id = vm.uiState.value.selectedChatId
        if (id != null) vm.observeMessages(id)
    }
}
