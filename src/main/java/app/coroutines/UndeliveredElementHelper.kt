/*
 * Wraps callbacks for elements that were never delivered, so that a failure inside them is
 * reported as UndeliveredElementException through the context's coroutine exception handler
 * instead of escaping. The file-level suppression lets these functions use kotlinx.coroutines
 * internals.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.internal.UndeliveredElementException

internal fun <E> undeliveredHandler(handler: (E)->Unit, element: E, context: CoroutineContext): (Throwable)->Unit = {
    callUndeliveredHandler(handler, element, context)
}

@OptIn(InternalCoroutinesApi::class)
internal fun <E> callUndeliveredHandler(handler: (E)->Unit, element: E, context: CoroutineContext) {
    // Null is passed as the prior exception, so any handler failure becomes a new wrapper; a
    // successful call returns null and nothing is reported.
    invokeUndeliveredHandler(handler, element, null)?.let { e ->
        handleCoroutineException(context, e)
    }
}

// Runs the handler; a new failure becomes the returned exception, otherwise it is added as suppressed to the given one.
internal fun <E> invokeUndeliveredHandler(handler: (E)->Unit, element: E, exception: UndeliveredElementException? = null): UndeliveredElementException? {
    return try {
        handler(element)
        exception
    } catch (t: Throwable) {
        // A throwable that is already the cause is wrapped in a new exception rather than added as
        // its own suppressed exception.
        if (exception == null || exception.cause === t) {
            UndeliveredElementException("Exception in undelivered element handler for $element", t)
        }
        else {
            exception.addSuppressed(t)
            exception
        }
    }
}
