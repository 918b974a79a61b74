// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

/** Exports the rows of [queryCommand] as CSV. */
class ExportCommandInfo(var queryCommand: SelectCommandInfo = SelectCommandInfo()) {
    override fun toString(): String = engineJson.writeValueAsString(this)
}
