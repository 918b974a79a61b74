/*
 * Handles a cancel request by reading the target command id from the commandId header and passing
 * it to the server's command container. The reply body is empty.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer

class HttpCancelCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer) : HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String
        get() = "{\"type\":\"cancel.v1\"}"

    override val action: String
        get() = "olap:cancel"

    override val cmdName: String?
        get() = "HttpCancelCommandExecutor"

    override fun executeCore(): String {
        // A missing or non-numeric header throws here, and execute's exception handler then writes
        // the error response.
        val commandId = request.getHeader("commandId").toLong()
        currentServer.commandExecuteContainer.cancel(commandId)
        return ""
    }
}
