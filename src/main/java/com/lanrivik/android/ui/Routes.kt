/*
 * Navigation route strings; chat() fills the chatId placeholder of ChatDetails.
 */
package com.lanrivik.android.ui

internal object Routes {
    const val Auth = "auth"
    const val Chats = "chats"
    const val ChatDetails = "chat/{chatId}"
    const val Profile = "profile"
    fun chat(chatId: String) = "chat/$chatId"
}
