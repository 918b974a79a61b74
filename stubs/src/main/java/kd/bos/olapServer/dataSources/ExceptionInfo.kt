// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

/** The JSON error body: message, exception class and the first stack frames. */
class ExceptionInfo(e: Throwable) {
    val message: String = e.message ?: e.javaClass.simpleName
    val type: String = e.javaClass.name
    val stackTrace: List<String> = e.stackTrace.take(5).map { it.toString() }
}
