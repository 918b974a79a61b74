// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.storages.plugins

/** What the engine offers its workspace plugins: the `collecting` event and which cubes it holds. */
class OlapWorkspacePluginContext(internal val cubeExists: (String) -> Boolean) {
    val collecting = CollectingEvent(this)
}
