/*
 * Routes each cube's commands into a sequential log on disk. Each write overload wraps its payload
 * in a SeqLogElem and hands it to the per-cube CubeTransactionLogPlugin that getOrCreateCubePlugin
 * returns. On first use, that plugin is built by createCubePlugin over a directory named after the
 * cube under rootPath, and that directory must already exist. Write failures reach onError, which
 * only logs them.
 */
package kd.bos.olap.log

import java.io.File
import java.nio.file.Paths

import kd.bos.olap.tools.Res
import kd.bos.olapServer.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer.backup.sequenceLog.SeqLogWriter
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.OlapMessagePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext

import org.slf4j.LoggerFactory

class OlapTransactionLogPlugin(
    private val rootPath: String,
    pluginContext: OlapWorkspacePluginContext
) :
    OlapMessagePlugin<SeqLogElem, CubeTransactionLogPlugin>(pluginContext, true) {

    override fun getCubePluginKey(): Any = pluginKey

    override fun onError(ex: Throwable) {
        log.error("Failed to write transaction log file:", ex)
    }

    override protected fun createCubePlugin(context: CubeWorkspacePluginContext): CubeTransactionLogPlugin {
        // For rootPath /data/tlog and cube sales the writer works in /data/tlog/sales; a missing
        // directory raises an IOException instead of being created.
        val transactionLogPath: File = Paths.get(rootPath, context.cubeName).toFile()
        if (!transactionLogPath.exists()) {
            throw Res.getIOException(Res.OlapTransactionLogPluginException_1, transactionLogPath)
        }
        val writer = SeqLogWriter(
            transactionLogPath.path,
            "commands",
            fileExt = ".log",
            zipFileExt = ".logz",
            TRANSACTION_LOG_MAX_NUMBER,
            LOG_ZIP_FILE_COUNT,
            LOG_FAULT_TOLERANCE
        )
        return CubeTransactionLogPlugin(context, writer, this)
    }

    fun write(cubeName: String, id: Long, command: String) {
        // Negative ids are skipped; zero is still written for string commands, while the other two
        // overloads need a positive id.
        if (id >= 0) {
            val plugin = getOrCreateCubePlugin(cubeName)
            plugin?.write(SeqLogElem(id, command))
        }
    }

    fun write(cubeName: String, id: Long, cmdData: BigStreamCache) {
        if (id > 0) {
            val plugin = getOrCreateCubePlugin(cubeName)
            // The stream payload is attached after construction, keyed by the same id.
            plugin?.write(SeqLogElem(id).apply { setOtherData(id, cmdData) })
        }
    }

    fun write(cubeName: String, id: Long, command: CommandInfo) {
        if (id > 0) {
            val plugin = getOrCreateCubePlugin(cubeName)
            plugin?.write(SeqLogElem(id, command))
        }
    }

    companion object {
        val pluginKey = OlapTransactionLogPlugin::class.java
        private val log = LoggerFactory.getLogger(pluginKey)
        const val TRANSACTION_LOG_MAX_NUMBER = 1000L
        const val LOG_ZIP_FILE_COUNT = 10
        const val LOG_FAULT_TOLERANCE = 20
    }
}
