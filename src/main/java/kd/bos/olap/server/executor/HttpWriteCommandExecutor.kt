/*
 * Executes a cube write whose request body starts with one JSON line describing the save command.
 * The data that server.write reads from the same reader follows that line. When the transaction
 * log is enabled, the body is first copied into a BigStreamCache, so after a successful write the
 * cached body can be handed to the transaction log. The executor owns the cache until that handoff
 * and closes it otherwise.
 */
package kd.bos.olap.server.executor

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo

class HttpWriteCommandExecutor(
    request: HttpServletRequest,
    response: HttpServletResponse,
    currentServer: HttpOlapServer,
    inputStream: InputStream = request.inputStream
) :
    HttpCommandExecutor(request, response, currentServer) {
    private val br: BufferedReader
    private var streamCache: BigStreamCache? = null
    private val _cmd: SaveCommandInfo
    private var _cmdStr: String? = null
    /**
     * If any step fails, the stream and cache are closed before rethrowing, because construction
     * does not finish and the caller gets no executor to close.
     */
    init {
        var stream:InputStream?=null
        try {
            stream = if (currentServer.isTransactionLogEnabled)
                BigStreamCache(currentServer.tempDbPath).also { streamCache = it }.copy(inputStream)
            else
                inputStream
            trySaveCmdStr()
            br = stream.bufferedReader()
            val line = br.readLine()
            _cmd = JsonHelper.mapper.readValue(line, SaveCommandInfo::class.java)
        } catch (ex: Throwable) {
            stream?.close()
            streamCache?.close()
            throw ex
        }
    }

    // keeps the raw command text for tracing when it is cached in memory and small
    private fun trySaveCmdStr() {
        if (olapTrace.isEnabled(cubeName)) {
            val bf = streamCache?.tryGetInMemoryByteBuffer() ?: return
            // Only in-memory bodies under 4096 bytes are kept; otherwise commandStr falls back to
            // the parsed command's text.
            if (bf.limit() < 4096) {
                _cmdStr = ByteArrayInputStream(bf.array(), 0, bf.limit()).bufferedReader().readText()
            }
        }
    }

    override val action: String
        get() = "cube:write"

    override val commandStr: String
        get() {
            return _cmdStr ?: command.toString()
        }

    override val command: CommandInfo
        get() = _cmd

    override val cmdName: String
        get() = "HttpWriteCommandExecutor"

    override val isSupportedCancel: Boolean
        get() = true

    override fun executeCore(): String {
        checkReadOnlyMode()
        server.write(_cmd, br, session)
        val streamCache = streamCache
        if (currentServer.isTransactionLogEnabled && streamCache != null) {
            currentServer.transactionLog.write(cubeName, transactionVersion, streamCache)
            // Clearing the field hands the cache to the transaction log, so close no longer
            // releases it.
            this.streamCache = null
        }
        return "true"
    }

    override fun close() {
        streamCache?.close()
        super.close()
    }
}
