/*
 * Reschedules the server's automatic backup from the interval request header, answering "false"
 * when the interval is unusable and "true" after refreshSchedule runs.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer

class HttpAutoBackupCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer) :
        HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() = "{\"type\":\"refreshBackup.v1\"}"

    override val action: String get() = "cube:backup"

    override fun executeCore(): String {
        val interval = request.getHeader("interval")
        // A missing or non-numeric header falls back to -1, so "abc" is rejected while "0" is
        // accepted and passed on.
        val intervalInt = interval?.toIntOrNull() ?: -1

        return if (intervalInt < 0) {
            "false"
        } else {
            currentServer.refreshSchedule(intervalInt)
            "true"
        }
    }

}
