// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.storages.plugins

/** The context of one cube's plugin; `collecting` is the workspace's event. */
class CubeWorkspacePluginContext(val cubeName: String, workspace: OlapWorkspacePluginContext) {
    val collecting: CollectingEvent = workspace.collecting
}
