/*
 * Adds a suppressed exception through Throwable.addSuppressed looked up by reflection, doing
 * nothing when no such method is found, and supplies a DefaultReporter; both methods are open so
 * subclasses can replace them.
 */
package errors

import java.lang.reflect.Method
import xf.DefaultReporter
import xf.Reporter

open class ThrowableHelper {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        MethodCache.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createReporter(): Reporter {
        return DefaultReporter()
    }

    /**
     * The reflective lookups run once, on first access to this object.
     */
    private object MethodCache {
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
        }

        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            it.name == "getSuppressed"
        }
    }
}
