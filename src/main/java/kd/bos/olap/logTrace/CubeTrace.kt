/*
 * Holds the websocket sessions watching one cube and pushes each command log to them as JSON text.
 * OlapTrace creates one per cube and calls addSession, massSendMessage and closeSession on it.
 * When the last session is gone, the trace closes itself and asks its owner to unregister it, so a
 * later lookup for that cube goes through creation again.
 */
package kd.bos.olap.logTrace

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArraySet

import javax.websocket.Session

import kd.bos.olapServer.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext

import org.slf4j.LoggerFactory

class CubeTrace(
        pluginContext: CubeWorkspacePluginContext,
        private val owner: OlapTrace)
    : CubeWorkspacePlugin(pluginContext), Closeable {

    /**
     * Copy-on-write set, so sends can iterate while sessions are added or removed on other
     * threads.
     */
    private val sessionSet = CopyOnWriteArraySet<Session>()
    val cubeName: String = pluginContext.cubeName

    override fun getKey(): Any? = OlapTrace.pluginKey

    fun addSession(session: Session) {
        sessionSet += session
    }

    fun massSendMessage(log: CommandLog) {
        var errorSessionList: MutableList<Session>? = null
        for (session in sessionSet) {
            try {
                val message: String = log.toString()
                if (session.isOpen) {
                    session.basicRemote.sendText(message)
                }
            } catch (ex: Exception) {
                logger.error("session.id=${session.id}", ex)
                if (errorSessionList == null) {
                    errorSessionList = mutableListOf()
                }
                errorSessionList.add(session)
            }
        }

        // Failed sessions are closed and dropped after the loop rather than during it.
        errorSessionList?.forEach {
            if (it.isOpen) it.close()
            sessionSet -= it
        }

        if (sessionSet.isEmpty()) {
            close()
            owner.removeCube(cubeName)
        }
    }

    fun closeSession(session: Session) {
        session.close()
        sessionSet -= session
        if (sessionSet.isEmpty()) {
            close()
            owner.removeCube(cubeName)
        }
    }

    /**
     * Closes every remaining session but does not unregister from the owner; the callers above do
     * that separately.
     */
    override fun close() {
        sessionSet.forEach { it.close() }
        sessionSet.clear()
    }


    companion object {
        private val logger = LoggerFactory.getLogger(CubeTrace::class.java)
    }
}
