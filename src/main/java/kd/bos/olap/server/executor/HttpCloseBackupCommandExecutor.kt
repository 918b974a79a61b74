/*
 * Handles the cube:backup request by calling the server's closeSchedule and returning its result
 * as text through the shared execute pipeline.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer

class HttpCloseBackupCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer) : HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String
        get() = "{\"type\":\"closeBackup.v1\"}"

    override val action: String
        get() = "cube:backup"

    override fun executeCore(): String {
        return currentServer.closeSchedule().toString()
    }
}
