// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.common

/** The (empty) arguments of an engine event such as `collecting`. */
class EventArgs
