/*
 * Records per-cube profiling data in two places. Timing lines go to a "<cube>.profile" text file
 * through a private logback context, and command bodies go to a sequence log in a "<cube>"
 * directory beside it. start() empties the command directory, builds both writers and records the
 * start time. writeCore then sends each message to both writers, and stop() or closeCore() closes
 * them all and clears them so the next start rebuilds them. writeProfile and exportProfile turn
 * the text file into JSON or CSV for one command, and writeProfileCommand looks up one stored
 * command body by id.
 */
package kd.bos.olap.log

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.FileAppender
import java.io.Closeable
import java.io.File
import java.io.OutputStream
import java.nio.file.Paths
import kd.bos.olap.performanceStatistics.EchartDataCsv
import kd.bos.olap.performanceStatistics.EchartDataJson
import kd.bos.olap.tools.FileTool
import kd.bos.olapServer.backup.sequenceLog.SeqLogSetting
import kd.bos.olapServer.backup.sequenceLog.SeqLogWriter
import kd.bos.olapServer.storages.plugins.CubeMessagePlugin
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext

class CubeProfileLogPlugin(
	logDirPath: String,
	pluginContext: CubeWorkspacePluginContext,
	parent: OlapProfileLogPlugin)
	: CubeMessagePlugin<ProfileLogElem> (pluginContext, parent), Closeable {
	private val _cubeName = pluginContext.cubeName
	private var _timeLogger: Logger? = null
	private var _cmdLogger: SeqLogWriter? = null
	/**
	 * A LoggerContext of its own keeps this file apart from the application's logging setup, and
	 * the logger below is made non-additive so profile lines never reach other appenders.
	 */
	private var _context: LoggerContext? = null

	/**
	 * For logDirPath "/r/profile" and cube "sales", logPath is "/r/profile/sales.profile" and
	 * commandPath is "/r/profile/sales".
	 */
	private val logPath = Paths.get(logDirPath, "$_cubeName.profile").toString()
	private val commandPath = Paths.get(logDirPath, _cubeName).toString()

	private var _isEnabled = false
	val enabled: Boolean
		get() = _isEnabled
	override fun getKey(): Class<OlapProfileLogPlugin> = OlapProfileLogPlugin.pluginKey

	private var _startTime = 0L
	val startTime: Long
		get() = _startTime

	@Synchronized
	private fun buildLogger(): Logger {
		if (_timeLogger == null) {
			val context = buildContext()
			val logger = context.getLogger(_cubeName)!!.apply {
				isAdditive = false
				val appender = FileAppender<ILoggingEvent>().also {
					it.context = context
					it.setName("profile$_cubeName")
					it.file = logPath
					// Not appending means the profile file is truncated each time a new appender
					// starts, which happens on the first start after a close.
					it.isAppend = false
					it.isPrudent = false
					val encoder = PatternLayoutEncoder()
					encoder.context = context
					encoder.pattern = "%msg%n"
					encoder.start()
					it.encoder = encoder
					it.start()
				}
				addAppender(appender)
				level = Level.INFO
			}
			_timeLogger = logger;
		}
		return _timeLogger!!
	}
	private fun buildContext(): LoggerContext {
		if (_context == null) {
			_context = LoggerContext()
		}
		return _context!!
	}

	@Synchronized
	private fun buildCommandLogger(): SeqLogWriter {
		if (_cmdLogger == null) {
			_cmdLogger = SeqLogWriter(commandPath, OlapProfileLogPlugin.PROFILE_LOG_PREFIX, ".log", ".logz",
				OlapProfileLogPlugin.PROFILE_LOG_MAX_NUMBER, 10, 20)
		}
		return _cmdLogger!!
	}

	fun start() {
		// The order matters here: any open writer is closed before its directory is deleted and
		// recreated, and the start time is set before enabling, so writers always see a valid base
		// time.
		if (!enabled) {
			buildLogger()
			_cmdLogger?.close()
			File(commandPath).also {
				FileTool.deleteDir(it)
				it.mkdir()
			}
			_cmdLogger = null

			buildCommandLogger()
			_startTime = System.nanoTime()
			_isEnabled = true
		}
	}
	fun stop() {
		if (enabled) {
			// Closing under the base class lock keeps it from interleaving with a write or flush
			// in progress.
			runWithLock {
				closeLogger()
			}
		}
	}
	override fun writeCore(message: ProfileLogElem) {
		val cmd = message.cmdData
		// A message with an empty command buffer adds only its timing line.
		if (cmd.limit() > 0) {
			_cmdLogger?.write(message.id, cmd)
		}
		_timeLogger?.info(message.state)
	}

	override fun flushCore() {
		_cmdLogger?.flush()
	}

	fun writeProfile(commandId: Long, stream: OutputStream) {
		EchartDataJson(logPath, stream, commandId).fileOut()
	}

	fun writeProfileCommand(commandId: Long, stream: OutputStream) {
		// The field is read once, so the finally block closes only a writer that this call created
		// itself.
		val cachedCmdLogger = _cmdLogger
		val cmdLogger = cachedCmdLogger ?: buildCommandLogger()
		try {
			runWithLock {
				cmdLogger.flush()
			}
			// Only the first entry from the reader is checked, and nothing is written if its id
			// differs or if there is no entry.
			cmdLogger.read(commandId).use {
				if (it.hasNext()) {
					val (id, cmd) = SeqLogSetting.parseLogLine(it.next())
					if (id == commandId) {
						stream.write(cmd.toByteArray())
					}
				}
			}
		} finally {
			// a writer built only for this read is closed again, and forgotten
			if (cachedCmdLogger == null) {
				cmdLogger.close()
				_cmdLogger = null
			}
		}
	}

	fun exportProfile(commandId: Long, stream: OutputStream) {
		EchartDataCsv(logPath, stream, commandId).fileOut()
	}

	override fun closeCore() {
		closeLogger()
	}

	private fun closeLogger() {
		// Disabling comes first so new writes stop, and nulling every field makes the next start()
		// build fresh objects.
		_isEnabled = false
		_timeLogger?.detachAndStopAllAppenders()
		_cmdLogger?.close()
		_context?.stop()

		_timeLogger = null
		_cmdLogger = null
		_context = null
	}

	init {
		// profiling stops itself after one day (in nanoseconds)
		context.collecting += { _, _ ->
			if (enabled && System.nanoTime() - _startTime >= 86_400_000_000_000L) {
				stop()
			}
		}
	}
}
