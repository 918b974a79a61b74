// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

/** Calls function [name] over the session's cube. */
class FunctionCommandInfo(var name: String = "", var parameters: List<String> = emptyList()) : CommandInfo()
