/*
 * Operations a select receives: resuming with a message and trying one clause.
 */
package continuation

import mf.g_2

interface SelectInstance<R> {
    fun resume(message: Any?)
    fun trySelect(clauseObject: Any, message: Any?): Boolean
    val context: g_2
}
