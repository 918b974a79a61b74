// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.common

/** A cancellable flag, optionally tied to a source and to a deadline (System.nanoTime). */
class CancellableToken private constructor(private val source: ICancellable?, private val deadline: Long?) : ICancellable {
    @Volatile private var cancelled = false

    override val isCancelled: Boolean
        get() = cancelled || source?.isCancelled == true || (deadline != null && System.nanoTime() - deadline >= 0)

    override fun cancel() {
        cancelled = true
    }

    companion object {
        @JvmStatic
        fun createCancellable(): CancellableToken = CancellableToken(null, null)

        @JvmStatic
        fun withTimeout(c: ICancellable): CancellableToken =
            CancellableToken(c, System.nanoTime() + computingTimeOut * 1_000_000_000L)

        @JvmStatic
        fun toContinueToken(c: ICancellable): CancellableToken = CancellableToken(c, null)

        /** Throws when any cancellable pushed in the current frame is cancelled or timed out. */
        @JvmStatic
        fun checkCancelled() {
            if (OlapContext.items().any { it is ICancellable && it.isCancelled }) {
                throw RuntimeException("the command was cancelled or timed out")
            }
        }
    }
}
