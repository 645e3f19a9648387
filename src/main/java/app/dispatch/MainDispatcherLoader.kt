package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

/**
 * Creates the main dispatcher from [Looper.getMainLooper].
 */
@Suppress("DEPRECATION")
internal object MainDispatcherLoader {
    @JvmField
    val main: MainDispatcher? = runCatching {
        // Async, so its messages are not held behind the looper's synchronization barriers.
        HandlerDispatcher(createHandler(Looper.getMainLooper(), true))
    }.getOrElse { null }

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Creates a [Handler] for the given looper. When [async] is set, uses `Handler.createAsync`
     * on API 28 and above, otherwise the `(Looper, Handler.Callback, boolean)` constructor via
     * reflection, falling back to a plain `Handler(looper)` if that constructor is missing.
     */
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            if (Build.VERSION.SDK_INT >= 28) {
                val createHandlerAsync = Handler::class.java.getDeclaredMethod(
                    "createAsync", Looper::class.java
                )
                // A failed reflective lookup here throws to the caller. Only main's runCatching
                // turns that into null.
                return createHandlerAsync.invoke(null, looper) as Handler
            }
            val constructor: Constructor<Handler>
            try {
                constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
                )
            } catch (ignored: NoSuchMethodException) {
                // Without that constructor the handler is created as a plain, non-async one.
                return Handler(looper)
            }
            // Null callback; true makes its messages asynchronous.
            return constructor.newInstance(looper, null, true)
        }
        return Handler(looper)
    }
}
