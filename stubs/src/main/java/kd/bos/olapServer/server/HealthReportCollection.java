// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.server;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olapServer.monitorReports.HealthReport;
import kd.bos.olapServer.monitorReports.HealthReportLevel;
import kd.bos.olapServer.security.PrivilegeType;

/** The health reports of a server. An Error report blocks, on its cube, the commands of its privileges until it is solved. */
public final class HealthReportCollection {
    private final List<HealthReport> reports = new ArrayList<>();

    /** Keeps the report, replacing one with the same id on the same cube. */
    public synchronized void commit(HealthReport report) {
        solveById(report.getId(), report.getCubeName());
        reports.add(report);
    }

    /** Removes the reports with this id, on cube {@code cubeName} or, when it is null, on every cube. */
    public synchronized void solveById(String reportId, String cubeName) {
        reports.removeIf(r -> r.getId().equals(reportId) && (cubeName == null || cubeName.equals(r.getCubeName())));
    }

    /** Removes the reports whose id starts with {@code tag}. */
    public synchronized void solveByTag(String tag) {
        reports.removeIf(r -> r.getId().startsWith(tag));
    }

    synchronized void check(String cubeName, PrivilegeType privilege) {
        for (HealthReport r : reports) {
            if (r.getLevel() == HealthReportLevel.Error && cubeName.equals(r.getCubeName()) && (r.getPrivileges() & privilege.getCode()) != 0) {
                throw new IllegalStateException("Cube " + cubeName + " is blocked by health report " + r.getId() + ": " + r.getMessage());
            }
        }
    }
}
