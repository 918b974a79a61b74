/*
 * Fans command logs out to the websocket sessions watching each cube. putLog feeds a bounded
 * queue. A background thread, started at construction, takes logs one at a time and hands each to
 * the CubeTrace that getOrCreateCubePlugin returns for its cube. open and close attach or detach a
 * session through that same per-cube trace, and CubeTrace calls removeCube once its last session
 * leaves. close stops the thread by setting a flag and queuing a sentinel, then waits for the
 * thread to finish.
 */
package kd.bos.olap.logTrace

import java.io.Closeable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import javax.websocket.Session

import kd.bos.olap.tools.Res
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext

import kotlin.concurrent.thread

import org.slf4j.LoggerFactory

class OlapTrace(pluginContext: OlapWorkspacePluginContext) :
        OlapWorkspaceBasicPlugin<CubeTrace>(pluginContext, false), Closeable {


    private val _commandLogQueue = LinkedBlockingQueue<CommandLog>(Message_Queue_Capacity)
    private val _sendThread: Thread = thread(name = "OlapTrace") { send() }
    @Volatile
    private var _stopMe: Boolean = false


    fun putLog(log: CommandLog) {
        if (!_stopMe) {
            // When there is room, the log is offered with up to a five-second wait. When the queue
            // is full, every pending log is dropped and replaced by one log that carries
            // Res.OlapTrace_1 as its result and keeps the cube, start date and time.
            if (_commandLogQueue.remainingCapacity() > 0) {
                _commandLogQueue.offer(log, 5, TimeUnit.SECONDS)
            } else {
                _commandLogQueue.clear()
                _commandLogQueue.offer(CommandLog(log.cubeName, log.startDate, log.spendTime, Res.OlapTrace_1))
            }
        }
    }

    private fun send() {
        // Consecutive logs for the same cube reuse its trace while it is still the one registered:
        // a trace removed with its last session is not used again.
        var lastCubeTrace: CubeTrace? = null
        while (!_stopMe) {
            try {
                val cmdLog = _commandLogQueue.take()
                // Matched by data-class equality with the sentinel.
                if (cmdLog == POISONLOG) {
                    break
                }
                if (lastCubeTrace != null && lastCubeTrace === tryGetCubePlugin(cmdLog.cubeName)) {
                    lastCubeTrace.massSendMessage(cmdLog)
                } else {
                    lastCubeTrace = getOrCreateCubePlugin(cmdLog.cubeName)
                    lastCubeTrace?.massSendMessage(cmdLog)
                }
            } catch (ex: Exception) {
                try {
                    logger.error("send error.", ex)
                } catch (ex: Throwable) {
                    _commandLogQueue.clear()
                }
            }
        }
    }

    fun open(cubeName: String, session: Session) {
        getOrCreateCubePlugin(cubeName)?.addSession(session)
    }

    override fun getCubePluginKey(): Any {
        return pluginKey
    }

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeTrace {
        return CubeTrace(context, this)
    }

    fun close(cubeName: String, session: Session) {
        getOrCreateCubePlugin(cubeName)?.closeSession(session)
    }

    fun removeCube(cubeName: String): CubeTrace? {
        return removeCubePlugin(cubeName)
    }

    override fun close() {
        _stopMe = true
        // The sentinel wakes a take() that is blocked on an empty queue; join then waits for the
        // loop to exit.
        _commandLogQueue.put(POISONLOG)
        _sendThread.join()
    }


    companion object {
        // Sentinel that wakes and stops the send thread
        private val POISONLOG = CommandLog("", "", 0f, "")
        val pluginKey = OlapTrace::class.java
        private val logger = LoggerFactory.getLogger(pluginKey)
        /**
         * Message队列容量
         */
        private const val Message_Queue_Capacity: Int = 1024
    }
}
