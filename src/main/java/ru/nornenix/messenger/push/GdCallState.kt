package ru.nornenix.messenger.push

/**
 * Process-wide call state.
 */
object GdCallState {
    /**
     * chatId of the call currently running inside the app, or null when there is none.
     */
    @Volatile var activeChatId: Long? = null

    /**
     * True while a chat is recorded; a negative active-chat broadcast clears it.
     */
    fun busy(): Boolean = activeChatId != null
}
