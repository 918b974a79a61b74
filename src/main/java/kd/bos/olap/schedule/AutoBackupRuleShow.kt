/*
 * Adds previous and next execution times, held as strings, to an automatic backup rule.
 */
package kd.bos.olap.schedule

import kd.bos.olapServer.replication.BackupType

/**
 * @param preTime 上次执行时间
 * @param nextTime 下次执行时间
 */
class AutoBackupRuleShow(
    jobName: String,
    backupType: BackupType,
    rule: String,
    val preTime:String,
    val nextTime:String
) : AutoBackupRule(jobName, backupType, rule) {

    /**
     * No-argument form uses BackupType.Increment and empty strings everywhere else.
     */
    constructor() : this("", BackupType.Increment, "", "", "")

    /**
     * Leaves both execution times empty.
     */
    constructor(jobName: String, backupType: BackupType, rule: String) : this(jobName, backupType, rule, "", "")
}
