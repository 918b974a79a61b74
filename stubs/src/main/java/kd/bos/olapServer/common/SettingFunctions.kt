// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
// Kept apart from Settings.kt (another JVM facade class), see there.
package kd.bos.olapServer.common

fun setComputingTimeOut(seconds: Int) {
    computingTimeOut = seconds.toLong()
}

fun resetComputingTimeOut() {
    computingTimeOut = DEFAULT_COMPUTING_TIME_OUT
}

fun setDefaultWorkerCount(count: Int) {
    defaultWorkerCount = count
}

fun resetDefaultWorkerCount() {
    defaultWorkerCount = Runtime.getRuntime().availableProcessors()
}

fun setDynamicCalcEnabled(enabled: Boolean) {
    dynamicCalcEnabled = enabled
}
