/*
 * Forwards each transaction message to the given SeqLogWriter under the message id, flushes it and
 * reads from it by version. Because closeCore closes the writer, the plugin owns it once
 * constructed, and the writer must not be shared with code that outlives the plugin.
 */
package kd.bos.olap.log

import java.io.Closeable
import kd.bos.olapServer.backup.sequenceLog.ISeqLogReader
import kd.bos.olapServer.backup.sequenceLog.SeqLogWriter
import kd.bos.olapServer.storages.plugins.CubeMessagePlugin
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext

/**
 * 交易日志
 * @param pluginContext 插件上下文
 * @param logWriter 交易日志读写器
 */
class CubeTransactionLogPlugin (
			pluginContext: CubeWorkspacePluginContext,
			private val logWriter: SeqLogWriter,
			parent: OlapTransactionLogPlugin)
		: CubeMessagePlugin<SeqLogElem>(pluginContext, parent), Closeable {
	override fun getKey(): Any= OlapTransactionLogPlugin.pluginKey

	override fun writeCore(message: SeqLogElem) {
		logWriter.write(message.id, message.logData)
	}

	override fun flushCore() {
		logWriter.flush()
	}

	fun read(version: Long): ISeqLogReader = logWriter.read(version)

	override fun closeCore() {
		logWriter.close()
	}
}
