// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.storages.plugins

import java.util.concurrent.ConcurrentHashMap

/**
 * A server-wide plugin holding one cube plugin per cube name, made by [createCubePlugin].
 * With [existingCubesOnly], no cube plugin is made (or kept) for a cube the engine does not hold.
 */
abstract class OlapWorkspaceBasicPlugin<TCube : CubeWorkspacePlugin>(
    context: OlapWorkspacePluginContext,
    private val existingCubesOnly: Boolean
) : OlapWorkspacePlugin(context) {
    private val cubePlugins = ConcurrentHashMap<String, TCube>()

    abstract fun getCubePluginKey(): Any

    protected abstract fun createCubePlugin(context: CubeWorkspacePluginContext): TCube

    fun tryGetCubePlugin(cubeName: String): TCube? = cubePlugins[cubeName]

    fun getOrCreateCubePlugin(cubeName: String): TCube? {
        if (existingCubesOnly && !context.cubeExists(cubeName)) {
            removeCubePlugin(cubeName)?.close()
            return null
        }
        return cubePlugins.computeIfAbsent(cubeName) { createCubePlugin(CubeWorkspacePluginContext(it, context)) }
    }

    /** Forgets the cube's plugin and returns it; the caller closes it. */
    fun removeCubePlugin(cubeName: String): TCube? = cubePlugins.remove(cubeName)

    fun isEnabled(cubeName: String): Boolean = cubePlugins.containsKey(cubeName)

    override fun cubeDropped(cubeName: String) {
        if (existingCubesOnly) removeCubePlugin(cubeName)?.close()
    }

    /** Closes and forgets every cube plugin. */
    override fun close() {
        val items = cubePlugins.values.toList()
        cubePlugins.clear()
        items.forEach { it.close() }
    }
}
