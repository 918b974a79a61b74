// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.storages.plugins

import java.util.concurrent.CopyOnWriteArrayList
import kd.bos.olapServer.common.EventArgs
import org.slf4j.LoggerFactory

/** The periodic `collecting` event of a workspace; a failing handler does not stop the others. */
class CollectingEvent internal constructor(private val sender: OlapWorkspacePluginContext) {
    private val handlers = CopyOnWriteArrayList<(OlapWorkspacePluginContext, EventArgs) -> Unit>()

    operator fun plusAssign(handler: (OlapWorkspacePluginContext, EventArgs) -> Unit) {
        handlers += handler
    }

    internal fun fire() {
        val args = EventArgs()
        for (handler in handlers) {
            try {
                handler(sender, args)
            } catch (e: Exception) {
                log.error("collecting handler failed", e)
            }
        }
    }

    private companion object {
        val log = LoggerFactory.getLogger(CollectingEvent::class.java)
    }
}
