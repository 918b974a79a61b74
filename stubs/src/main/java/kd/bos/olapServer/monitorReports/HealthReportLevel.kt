// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.monitorReports

/** Only an Error report blocks commands. */
enum class HealthReportLevel { Warning, Error }
