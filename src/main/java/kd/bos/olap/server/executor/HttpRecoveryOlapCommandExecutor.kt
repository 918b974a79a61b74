/*
 * Restores the whole OLAP server from the directory named in the backupFileDirPath header and
 * returns "true". The command string is a fixed JSON description rather than one built from the
 * request.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer

class HttpRecoveryOlapCommandExecutor(
    request: HttpServletRequest,
    response: HttpServletResponse,
    currentServer: HttpOlapServer
) : HttpCommandExecutor(request, response, currentServer) {

    override val commandStr: String get() = "{\"type\":\"recoveryOlap.v1\"}"

    override val action = "olap:recovery"
    /**
     * Empty when the header is absent.
     */
    private val backupFileDirPath = request.getHeader("backupFileDirPath") ?: ""
    override fun executeCore(): String {
        currentServer.olapServer.recoveryOlap(backupFileDirPath)
        return true.toString()
    }
}
