/*
 * Switches the underlying OLAP server to the master role and returns "true". The command string is
 * a fixed JSON object, and no request data is read here.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer

class HttpSwitchMasterCommandExecutor( request: HttpServletRequest,
                                    response: HttpServletResponse,
                                    currentServer: HttpOlapServer,
                                    ): HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() {
        return "{\"type\":\"switchToMaster\"}"
    }

    /**
     * Computed on each access, and always "olap:switch".
     */
    override val action: String get() = "olap:switch"
    override val cmdName: String = "HttpSwitchMasterCommandExecutor"

    override fun executeCore(): String {
        currentServer.olapServer.switchToMaster()
        return true.toString()
    }
}
