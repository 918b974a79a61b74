// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

/** Rows grouped by [dimensions], each of [measures] summed. The stand-in has no dynamic calculation. */
class SelectCommandInfo(
    var dimensions: List<String> = emptyList(),
    var measures: List<String> = emptyList(),
    var excludeDynamicCalcResult: Boolean = false
) : CommandInfo()
