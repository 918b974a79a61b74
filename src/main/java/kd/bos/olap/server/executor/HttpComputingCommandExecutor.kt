/*
 * Runs a computing command. It refuses on a slave server, passes the command and session to the
 * OLAP server's computing, and, when transaction logging is on, writes the command under the
 * session's transaction version. Timeout support makes executeBefore push a timeout token.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer.dataSources.ComputingCommandInfo

class HttpComputingCommandExecutor(request: HttpServletRequest
                                   , response: HttpServletResponse
                                   , currentServer: HttpOlapServer
                                   , override val command: ComputingCommandInfo)
    : HttpCommandExecutor(request, response, currentServer) {
    private var _cmdStr: String? = null
    override val commandStr: String
        get() {
            // The command text is built once and cached, because the trace record and the
            // slow-command warning both read it.
            if (_cmdStr == null) _cmdStr = command.toString()
            return _cmdStr!!
        }
    override val action: String
        get() = "cube:computing"
    override val cmdName: String?
        get() = "HttpComputingCommandExecutor"
    override val isSupportedTimeout: Boolean
        get() = true

    override fun executeCore(): String {
        checkReadOnlyMode()
        server.computing(command, session)
        // transactionVersion throws if computing left the session without a context.
        if (currentServer.isTransactionLogEnabled) currentServer.transactionLog.write(cubeName, transactionVersion, command)
        return rtnValue
    }
}
