/*
 * Creates a main-thread coroutine dispatcher backed by an asynchronous Handler, choosing the
 * Handler factory by API level.
 */
package dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * This is null when creating the handler or the dispatcher throws, because runCatching swallows
 * the failure.
 */
@JvmField
val mainDispatcher: HandlerDispatcher? = runCatching {
    createHandler(Looper.getMainLooper(), async = true).asCoroutineDispatcher()
}.getOrNull()

@Volatile
private var choreographer: Choreographer? = null

/** Асинхронный Handler: createAsync начиная с API 28, иначе скрытый конструктор с флагом async. */
@Throws(
    IllegalAccessException::class,
    InstantiationException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class,
)
fun createHandler(looper: Looper, async: Boolean): Handler {
    // Synchronous handlers need no reflection, so the public constructor is used.
    if (!async) {
        return Handler(looper)
    }

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // createAsync is static, so invoke gets a null receiver.
        Handler::class.java
            .getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper) as Handler
    } else {
        try {
            Handler::class.java
                .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                .newInstance(looper, null, true)
        } catch (_: NoSuchMethodException) {
            // Without the hidden constructor, this falls back to an ordinary synchronous Handler.
            // Other reflective exceptions still reach the caller.
            Handler(looper)
        }
    }
}
