/*
 * Handles a close request under the cube:close permission by calling close on the HTTP OLAP
 * server.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer

class HttpCloseCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer) : HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String
        get() = "{\"type\":\"close.v1\"}"

    override val action: String
        get() = "cube:close"

    override fun executeCore(): String {
        currentServer.close()
        // rtnValue is the shared success string, which putTraceLog also records for successful
        // commands.
        return rtnValue
    }

    override val cmdName: String?
        get() = "HttpCloseCommandExecutor"
}
