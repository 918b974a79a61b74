package kd.bos.olap.schedule

import kd.bos.olapServer.replication.BackupType

/**
 * Every parameter has a default, so a no-argument constructor exists for JSON deserialization.
 */
open class AutoBackupRule(
    //自动备份的规则名
    val jobName: String = "",
    //备份类型
    val backupType: BackupType = BackupType.Increment,
    // 规则：quartz cron表达式
    //比如：  0 0/30 9-17 * * ?  表示每天9:00~17:00，每半个小时触发
    //比如：  0 15,45 18 ? * FRI-SAT   表示周五~周六18:15和18:45触发
    val rule: String = ""
)
