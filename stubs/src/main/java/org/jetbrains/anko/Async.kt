// Stand-in for Anko's org.jetbrains.anko async helpers (anko-commons), not the real library, which no registry
// serves: doAsync runs its task on a pool of background threads, runOnUiThread runs on the main thread.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The receiver of a doAsync task: it holds a weak reference to the object doAsync was called on.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor: ExecutorService = Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors()) { runnable ->
    Thread(runnable, "anko-async").apply { isDaemon = true }
}

/**
 * Runs the task on a background thread. An exception thrown by the task goes to the exception handler; without one,
 * it is printed and dropped.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (throwable: Throwable) {
            exceptionHandler?.invoke(throwable) ?: throwable.printStackTrace()
        }
    }
}

/**
 * Runs f at once on the main thread, or posts it there from another thread.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() === Looper.myLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
