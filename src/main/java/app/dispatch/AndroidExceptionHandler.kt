/*
 * Each call to V gets the pre-handler getter from findPreHandlerMethod, invokes it statically and
 * passes the exception on if it returns a handler. The reflective lookup behind that getter runs
 * once and is cached in _preHandler.
 */
package app.dispatch

import android.os.Build
import dg.i0_2
import mf.a_2
import mf.g_2
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Forwards uncaught coroutine exceptions to the thread's uncaught exception pre-handler
 * on API 26 and 27.
 */
internal class AndroidExceptionHandler : a_2(i0_2), i0_2 {
    @Volatile
    private var _preHandler: Any? = this // uninitialized marker

    private fun findPreHandlerMethod(): Method? {
        val preHandler = _preHandler
        if (preHandler !== this) return preHandler as Method? // fast path
        return try {
            val getUncaughtExceptionPreHandler =
                Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
            @Suppress("DEPRECATION")
            val isAccessible = Modifier.isPublic(getUncaughtExceptionPreHandler.modifiers) &&
                    Modifier.isStatic(getUncaughtExceptionPreHandler.modifiers)
            if (isAccessible)
                getUncaughtExceptionPreHandler
            else
                null
        } catch (e: Throwable) {
            null
        }.also {
            _preHandler = it
        }
    }

    @Suppress("ObsoleteSdkInt")
    override fun V(
        context: g_2,
        exception: Throwable,
    ) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk in 26..27) {
            val preHandler = findPreHandlerMethod()?.invoke(null)
            if (preHandler is Thread.UncaughtExceptionHandler) {
                preHandler.uncaughtException(Thread.currentThread(), exception)
            }
        }
    }
}
