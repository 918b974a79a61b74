// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.monitorReports

/**
 * A problem on a cube. At level Error it blocks, on [cubeName], the commands of the privileges in
 * [privileges] (PrivilegeType codes combined with or) until it is solved.
 */
class HealthReport(
    var id: String = "",
    var cubeName: String = "",
    var message: String = "",
    var level: HealthReportLevel = HealthReportLevel.Error,
    var privileges: Int = 0
)
