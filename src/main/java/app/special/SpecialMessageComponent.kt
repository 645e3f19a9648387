/*
 * Immutable pairing of a step number with the chat message that one pager page shows.
 */
package app.special

import app.model2.ChatMessage

data class SpecialMessageComponent(val Type: Int, val SpecialMessage: ChatMessage)
