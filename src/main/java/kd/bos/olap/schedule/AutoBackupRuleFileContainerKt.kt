@file:JvmName("AutoBackupRuleFileContainerKt")

package kd.bos.olap.schedule

/**
 * Converts displayed rules back to the stored form, dropping the fire times.
 */
internal fun List<AutoBackupRuleShow>.toAutoBackupRuleList() = AutoBackupRuleList(
    map {
        AutoBackupRule(
            jobName = it.jobName,
            backupType = it.backupType,
            rule = it.rule
        )
    }.toMutableList()
)
