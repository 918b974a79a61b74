// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.storages.plugins

import org.slf4j.LoggerFactory

/** A basic plugin whose cube plugins take messages; their failures come to [onError]. */
abstract class OlapMessagePlugin<TMessage, TCube : CubeMessagePlugin<TMessage>>(
    context: OlapWorkspacePluginContext,
    existingCubesOnly: Boolean = false
) : OlapWorkspaceBasicPlugin<TCube>(context, existingCubesOnly) {
    open fun onError(ex: Throwable) {
        LoggerFactory.getLogger(javaClass).error("plugin message failed", ex)
    }
}
