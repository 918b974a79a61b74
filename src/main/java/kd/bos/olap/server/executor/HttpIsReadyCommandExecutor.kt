/*
 * Answers a readiness check. executeCore does no work and always returns "true", so reaching it is
 * the whole signal; the only other values it supplies are its fixed command string and the
 * cube:isReady action.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer

class HttpIsReadyCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer) : HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() {
       return "{\"type\":\"isReady.v1\"}"
    }

    override val action: String get() {
       return "cube:isReady"
    }

    override val cmdName: String? get() {
        return "HttpIsReadyCommandExecutor"
    }

    override fun executeCore(): String {
        return "true"
    }
}
