// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.storages.plugins

import java.io.Closeable

/** The plugin of one cube, owned by an [OlapWorkspaceBasicPlugin], which closes it. */
abstract class CubeWorkspacePlugin(val context: CubeWorkspacePluginContext) : Closeable {
    /** The key of the owning plugin (its `getCubePluginKey()`). */
    abstract fun getKey(): Any?

    override fun close() {}
}
