// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.function

class FunctionDefine(val name: String, val description: String)
