// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

/** Names the columns of the rows to write: the measure values first, then the members of [dimensions]. */
open class SaveCommandInfo(var measures: List<String> = emptyList(), var dimensions: List<String> = emptyList()) : CommandInfo()
