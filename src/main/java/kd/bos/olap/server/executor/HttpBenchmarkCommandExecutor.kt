/*
 * Runs a benchmark over the server's root and database paths within the request's session, and
 * reports itself as cancellable. The shared volatile runningBenchmark field holds this command's
 * id while the run is in progress.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer.performanceStatistics.BenchmarkTaskBuilder

class HttpBenchmarkCommandExecutor(request: HttpServletRequest, response: HttpServletResponse,
                                   currentServer: HttpOlapServer) :
        HttpCommandExecutor(request, response, currentServer) {

    companion object {
        // Command id of the running benchmark, -1 when none is running
        @Volatile
        var runningBenchmark: Long = -1
    }

    override val commandStr: String get() {
        return "{\"type\":\"benchmark.v1\"}"
    }

    override val action: String get() {
        return "olap:benchmark"
    }

    override val cmdName: String? get() {
        return "HttpBenchmarkCommandExecutor"
    }

    override val isSupportedCancel: Boolean get() = true

    override fun executeCore(): String {
        try {
            BenchmarkTaskBuilder(currentServer.rootPath, currentServer.databasePath, false).use { benchmark ->
                runningBenchmark = this.commandId
                benchmark.run(session)
            }
        }finally {
            runningBenchmark = -1
        }
        return "true"
    }
}
