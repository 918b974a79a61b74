// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

/** For every row, [measure] becomes the value of [expression], a formula over the row's measures. */
class ComputingCommandInfo(var measure: String = "", var expression: String = "") : CommandInfo()
