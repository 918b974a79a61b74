// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.function

/** A function with the names of its parameters, in order. */
class FunctionInfo(val name: String, val description: String, val parameters: List<String>)
