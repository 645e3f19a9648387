/*
 * Callable contract that is also a Kotlin Function returning R.
 */
package reflection

import kotlin.Function as Invocable

interface Executable<out R> : Callable<R>, Invocable<R> {
    override val isSuspend: Boolean
}
