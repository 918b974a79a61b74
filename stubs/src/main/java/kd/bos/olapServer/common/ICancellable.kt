// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.common

/** Something a running command can be stopped with; see `CancellableToken.checkCancelled()`. */
interface ICancellable {
    val isCancelled: Boolean
    fun cancel()
}
