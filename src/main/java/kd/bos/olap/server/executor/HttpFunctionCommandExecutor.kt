/*
 * Runs a function command on the server within the executor's session and serializes the result as
 * JSON straight into the response body.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer.dataSources.FunctionCommandInfo

class HttpFunctionCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer, override val command: FunctionCommandInfo) : HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() {
        return command.toString()
    }

    override val action: String get() {
        return "cube:query"
    }

    override val cmdName: String? get() {
        return "HttpFunctionCommandExecutor"
    }

    override fun executeCore(): String {
        val result = server.executeFunction(command, session)
        // The result has already been written to the response stream here, so executeCore returns
        // an empty string rather than "true".
        JsonHelper.mapper.writeValue(response.outputStream, result)
        return ""

    }
}
