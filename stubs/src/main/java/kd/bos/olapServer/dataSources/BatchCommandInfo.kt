// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

/** Levels of typed commands, run in order. */
class BatchCommandInfo(var levels: List<Level> = emptyList()) {
    class Level(var commands: List<CommandInfo> = emptyList())

    override fun toString(): String = engineJson.writeValueAsString(this)
}
