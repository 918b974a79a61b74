package kd.bos.olap

import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext

/** Plugins that the web.xml `plugins` list of [TransactionLogIT] loads from a jar in lib/. */
class SamplePlugin(context: OlapWorkspacePluginContext) : OlapWorkspacePlugin(context) {
    private var seen = false

    init {
        context.collecting += { _, _ -> if (!seen) println("sample plugin collecting").also { seen = true } }
    }
}

class SamplePropertiesPlugin(context: OlapWorkspacePluginContext, properties: Map<String, String>) : OlapWorkspacePlugin(context) {
    init {
        println("sample plugin tag: ${properties["tag"]}")
    }
}
