/*
 * Keeps one CubeProfileLogPlugin per cube and routes calls to it by cube name. write formats a
 * command's timing states into a pipe-separated line, attaches the command text and passes the
 * result on only while that cube's profiling is enabled. start and writeProfile create the cube
 * plugin on demand, while stop, writeProfileCommand and exportProfile act only on one that already
 * exists.
 */
package kd.bos.olap.log

import java.io.OutputStream
import java.nio.file.Paths
import kd.bos.olap.server.executor.HttpCommandExecutor
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.performanceStatistics.ICommandContext
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.OlapMessagePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import org.slf4j.LoggerFactory

class OlapProfileLogPlugin(private val rootPath: String, pluginContext: OlapWorkspacePluginContext):
		OlapMessagePlugin<ProfileLogElem, CubeProfileLogPlugin>(pluginContext) {
	companion object {
		val pluginKey = OlapProfileLogPlugin::class.java
		private val log = LoggerFactory.getLogger(pluginKey)
		//region 常量
		const val PROFILE_LOG_PREFIX = "profile"
		const val PROFILE_LOG_MAX_NUMBER = 50000L
		//endregion
	}
	override fun getCubePluginKey(): Class<OlapProfileLogPlugin> = pluginKey
	override fun onError(ex: Throwable) {
		log.error("Failed to write profile.", ex)
	}

	override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeProfileLogPlugin {
		// This creates rootPath/olaplogs/profile/<cube>, but only its parent is passed on, so the
		// cube plugin puts "<cube>.profile" next to that directory and uses the directory itself
		// for command logs.
		val profilePath = Paths.get(rootPath, "olaplogs", PROFILE_LOG_PREFIX, context.cubeName)
			.toFile().also {
				if (!it.exists()) {
					it.mkdirs()
				}
			}
		return CubeProfileLogPlugin(profilePath.parent, context, this)
	}

	fun write(cubeName: String, commandType: String, commandId: Long, command: Any?, ctx: ICommandContext ) {
		val cubePlugin = tryGetCubePlugin(cubeName)
		// A missing or disabled cube plugin drops the call before any formatting cost is paid.
		if (cubePlugin != null && cubePlugin.enabled) {
			write(commandType, commandId, command, ctx, cubePlugin)
		}
	}

	private fun write(commandType: String, commandId: Long, command: Any?, ctx: ICommandContext, cubePlugin: CubeProfileLogPlugin) {
		// For example, thread "t1" with start time 1000 and states (index 0, time 1500) and (1,
		// 2000), command type "query" and id 42, gives "t1|500|2000|query|42".
		val sb = StringBuilder(Thread.currentThread().name)
		// the first state is written relative to the profiling start time
		ctx.forEach { (state, time) ->
			sb.append("|" +
					if (state.index == 0)
						time - cubePlugin.startTime
					else
						time
					)
		}
		sb.append("|$commandType|$commandId")
		val elem = ProfileLogElem(commandId, sb.toString())
		when (command) {
			// The cast selects the CommandInfo overload for a null command.
			null -> elem.setCommand(commandId, null as CommandInfo?)
			is String -> elem.setCommand(commandId, command)
			is HttpCommandExecutor -> elem.setCommand(commandId, command.commandStr)
			is CommandInfo -> elem.setCommand(commandId, command)
			else -> {
				// Any command type not listed fails the write.
				throw RuntimeException("not support. ${command.javaClass}")
			}
		}
		cubePlugin.write(elem)
	}

	fun start(cubeName: String) {
		getOrCreateCubePlugin(cubeName)?.apply {
			this.start()
		}
	}
	fun stop(cubeName: String) {
		tryGetCubePlugin(cubeName)?.apply {
			this.stop()
		}
	}
	fun writeProfile(cubeName: String, commandId: Long, stream: OutputStream) {
		getOrCreateCubePlugin(cubeName)?.apply {
			this.writeProfile(commandId, stream)
		}
	}

	fun writeProfileCommand(cubeName: String, commandId: Long, stream: OutputStream) {
		tryGetCubePlugin(cubeName)?.apply {
			this.writeProfileCommand(commandId, stream)
		}
	}
	fun exportProfile(cubeName: String, commandId: Long, stream: OutputStream) {
		tryGetCubePlugin(cubeName)?.apply {
			this.exportProfile(commandId, stream)
		}
	}

}
