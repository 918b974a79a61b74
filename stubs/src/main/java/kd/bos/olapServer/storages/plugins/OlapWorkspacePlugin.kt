// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.storages.plugins

import java.io.Closeable

/** A server-wide plugin; `OlapWorkspacePlugins.close()` closes it. */
open class OlapWorkspacePlugin(val context: OlapWorkspacePluginContext) : Closeable {
    /** Called when the engine has dropped [cubeName]. */
    internal open fun cubeDropped(cubeName: String) {}

    override fun close() {}
}
