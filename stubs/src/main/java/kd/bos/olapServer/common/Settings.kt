// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
// The set/reset functions are in SettingFunctions.kt, a separate JVM facade, so that they do not
// clash with the JVM setters of these properties.
package kd.bos.olapServer.common

internal const val DEFAULT_COMPUTING_TIME_OUT = 600L

/** Seconds a command pushed with a timeout token may run before it is cancelled. */
@Volatile
var computingTimeOut: Long = DEFAULT_COMPUTING_TIME_OUT

@Volatile
var defaultWorkerCount: Int = Runtime.getRuntime().availableProcessors()

@Volatile
var dynamicCalcEnabled: Boolean = false
    internal set
