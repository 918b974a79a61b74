/*
 * Handles an add-job request by reading the backupType and rule headers and registering an
 * automatic backup rule with the server's rule file container.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer.replication.BackupType

class HttpAddJobCommandExecutor(request: HttpServletRequest, response: HttpServletResponse,
                                currentServer: HttpOlapServer) :
        HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() {
        return "{\"type\":\"addJob.v1\"}"
    }

    override val action: String get() {
        return "olap:addJob"
    }

    override val cmdName: String? get() {
        return "HttpAddJobCommandExecutor"
    }

    override fun executeCore(): String {
        val backupType = request.getHeader("backupType")
        val rule = request.getHeader("rule")
        val ruleContainer = currentServer.ruleFileContainer
        // Returns "true" once the rule is added and an empty string when the server has no rule
        // container; a missing or unrecognised backupType header makes BackupType.valueOf throw
        // instead.
        return if (ruleContainer != null) {
            ruleContainer.addAutoBackupRule(BackupType.valueOf(backupType), rule)
            "true"
        } else {
            ""
        }
    }
}
