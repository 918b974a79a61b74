// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.storages.plugins

import java.io.Closeable
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.timerTask

/**
 * The plugins of a server. Fires `context.collecting` every [gcTime] ms (60000 when <= 0) on a
 * daemon thread; [cubeExists] tells whether the engine holds a cube.
 */
class OlapWorkspacePlugins(gcTime: Long, cubeExists: (String) -> Boolean) : Closeable {
    val context = OlapWorkspacePluginContext(cubeExists)
    private val plugins = CopyOnWriteArrayList<OlapWorkspacePlugin>()
    private val timer = Timer("OlapWorkspacePlugins.collecting", true)

    init {
        val period = if (gcTime <= 0) 60_000L else gcTime
        timer.schedule(timerTask { context.collecting.fire() }, period, period)
    }

    fun add(plugin: OlapWorkspacePlugin) {
        plugins += plugin
    }

    /** Tells each plugin that the engine has dropped [cubeName]. */
    fun cubeDropped(cubeName: String) = plugins.forEach { it.cubeDropped(cubeName) }

    /** Stops the timer and closes the plugins, the last added first. */
    override fun close() {
        timer.cancel()
        var error: Throwable? = null
        for (plugin in plugins.reversed()) {
            try {
                plugin.close()
            } catch (e: Throwable) {
                if (error == null) error = e else error.addSuppressed(e)
            }
        }
        plugins.clear()
        error?.let { throw it }
    }
}
