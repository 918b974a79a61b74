// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.storages.plugins

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A cube plugin taking messages: [write] runs [writeCore] under the plugin's lock, [flushCore] runs
 * on each `collecting` event and before [closeCore] on [close]. Failures go to the parent's onError.
 */
abstract class CubeMessagePlugin<T>(context: CubeWorkspacePluginContext, private val parent: OlapMessagePlugin<T, *>) :
    CubeWorkspacePlugin(context) {
    private val lock = ReentrantLock()
    @Volatile
    private var closed = false

    init {
        context.collecting += { _, _ -> guarded { if (!closed) flushCore() } }
    }

    protected abstract fun writeCore(message: T)

    protected abstract fun flushCore()

    protected abstract fun closeCore()

    fun write(message: T) = guarded { writeCore(message) }

    protected fun <R> runWithLock(block: () -> R): R = lock.withLock(block)

    override fun close() = guarded {
        if (!closed) {
            closed = true
            try {
                flushCore()
            } finally {
                closeCore()
            }
        }
    }

    private fun guarded(block: () -> Unit) {
        try {
            runWithLock(block)
        } catch (e: Throwable) {
            parent.onError(e)
        }
    }
}
