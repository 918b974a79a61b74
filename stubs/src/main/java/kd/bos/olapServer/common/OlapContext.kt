// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.common

/** A per-thread stack of frames; each frame holds the items pushed while it is current. */
object OlapContext {
    private val frames = ThreadLocal.withInitial { ArrayDeque<MutableList<Any>>() }

    @JvmStatic
    fun push(item: Any) {
        frames.get().lastOrNull()?.add(item) ?: throw IllegalStateException("no OlapContext frame on this thread")
    }

    @JvmStatic
    fun <T> newContext(token: CancellableToken?, func: () -> T, onError: (Throwable) -> T, onClose: () -> Unit): T {
        val stack = frames.get()
        stack.addLast(if (token == null) mutableListOf() else mutableListOf(token))
        try {
            return try { func() } catch (e: Throwable) { onError(e) } finally { onClose() }
        } finally {
            stack.removeLast()
        }
    }

    @JvmStatic
    fun <T> find(type: Class<T>): T? = frames.get().lastOrNull()?.lastOrNull { type.isInstance(it) }?.let { type.cast(it) }

    internal fun items(): List<Any> = frames.get().lastOrNull() ?: emptyList()
}
