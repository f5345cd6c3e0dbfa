/*
 * Copies each emitted message list into the view model's state, replacing the previous messages.
 */
package com.lanrivik.android.ui

import com.lanrivik.android.domain.model.Message
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ObserveMessagesCollector(private val vm: MainViewModel) : FlowCollector<List<Message>> {
    override suspend fun emit(value: List<Message>) {
        vm._uiState.update { it.copy(messages = value) }
    }
}
