// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.storages.plugins

/** Extra properties of a command (the `extProperties` header), pushed into the OlapContext. */
class CommandExtendContext(val properties: Map<String, String>)
