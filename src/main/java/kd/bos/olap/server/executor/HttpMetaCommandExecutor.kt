/*
 * Applies a metadata command to the server under the request's session and returns "true".
 * Dropping a cube skips both the read-only check and the transaction log. Any other metadata
 * change must pass the read-only check first, and is logged with the cube name and transaction
 * version when logging is enabled.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.MetadataTypes

class HttpMetaCommandExecutor(
    request: HttpServletRequest,
    response: HttpServletResponse,
    currentServer: HttpOlapServer,
    override val command: MetadataCommandInfo
) :  HttpCommandExecutor(request,response,currentServer) {
    private var _cmdStr: String? = null
    /**
     * Built from the command on first read, then reused for later reads.
     */
    override val commandStr: String get() = _cmdStr ?: command.toString().also { _cmdStr = it }
    override val action = "cube:updateMetadata"
    override val cmdName = "HttpMetaCommandExecutor"


    override fun executeCore(): String {
        val isDropCubeCmd = command.action == CommandTypes.drop && command.metadataType == MetadataTypes.Cube
        if(!isDropCubeCmd)
            checkReadOnlyMode()
        server.updateMetadata(command, session)
        if(currentServer.isTransactionLogEnabled && !isDropCubeCmd)
            currentServer.transactionLog.write(cubeName,transactionVersion,command)
        return true.toString()
    }
}
