/*
 * Row model: type picks section or slot layout; isSelected holds mutable selection state.
 */
package app.messaging

import app.model2.ChatSession

data class TimeSlotComponent(val type: Int, val timeSlot: ChatSession? = null, val processTime: Long = 0L, var isSelected: Boolean = false) {
    companion object {
        const val TYPE_SECTION_DAY = 2
        const val TYPE_TIME_SLOT = 3
    }
}
