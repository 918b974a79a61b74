/*
 * Handles a job-deletion request. It takes the job name from the jobName request header and asks
 * the server's rule file container to remove that job's auto-backup rule.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer

class HttpDeleteJobCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer) : HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() {
        return """{"type":"deleteJob.v1"}"""
    }

    override val action: String get() {
        return "olap:deleteJob"
    }

    override val cmdName: String? get() {
        return "HttpDeleteJobCommandExecutor"
    }

    override fun executeCore(): String {
        val jobName = request.getHeader("jobName")
        // If the server has no rule file container, nothing is deleted and an empty string is
        // returned instead of "true".
        currentServer.ruleFileContainer?.let {
            it.deleteAutoBackupRule(jobName)
            return "true"
        }
        return ""
    }
}
