/*
 * Schedules cron-driven automatic backups through SchedulerJobManager and keeps them in
 * ruleList.json under the given directory. The constructor reloads that file and schedules each
 * rule as an AutoBackJob, with the backup type stored in the job data. Adds and deletes change the
 * scheduler first and then rewrite the file from the scheduler's current jobs, so the file is
 * derived from what is scheduled. AutoBackJob reads the backup type back each time a trigger
 * fires, and close shuts the scheduler manager down.
 */
package kd.bos.olap.schedule

import java.io.Closeable
import java.io.File
import java.nio.file.Paths

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer.replication.BackupType
import kd.bos.olapServer.replication.ReplicationStatus

import org.quartz.CronTrigger
import org.quartz.Job
import org.quartz.JobExecutionContext

class AutoBackupRuleFileContainer(path: String): Closeable {
    /**
     * The number of rules, loaded, added and deleted; the limit of 20 is checked against it.
     */
    var count = 0
    private var ruleListFile: File
    private val schedulerJobManager: SchedulerJobManager

    /**
     * Rules loaded from the file keep their stored job names; without the file nothing is
     * scheduled and count stays 0.
     */
    init {
        val ruleListPath = Paths.get(path, "ruleList.json").toString()
        ruleListFile = File(ruleListPath)
        schedulerJobManager = SchedulerJobManager()
        if (ruleListFile.exists()) {
            val autoBackupRuleList = JsonHelper.mapper.readValue(ruleListFile, AutoBackupRuleList::class.java)
            autoBackupRuleList.list.forEach {
                val params = HashMap<String, String>()
                params["backupType"] = it.backupType.name
                schedulerJobManager.addJob(it.rule, it.jobName, jobClazz, params)
            }
            count = autoBackupRuleList.list.size
            println(",default rule load success")
        }
    }

    @Synchronized
    fun addAutoBackupRule(rule: AutoBackupRule) {
        // With 19 rules an add passes and count becomes 20; the next add throws.
        if (count >= 20) {
            throw RuntimeException("rule list count must be less 20")
        }
        val params = HashMap<String, String>()
        params["backupType"] = rule.backupType.name
        // A fresh name is generated, so any jobName on the passed rule is ignored.
        val jobName = getJobName()
        schedulerJobManager.addJob(rule.rule, jobName, jobClazz, params)
        // The file is rebuilt from every job the scheduler now holds instead of being appended to,
        // and count rises only after the write succeeds.
        val ruleList = getAutoBackupRuleList()
        force(ruleList.toAutoBackupRuleList())
        count++
    }

    fun addAutoBackupRule(backupType: BackupType, rule: String) {
        addAutoBackupRule(AutoBackupRule(backupType = backupType, rule = rule))
    }

    private fun force(list: AutoBackupRuleList) {
        JsonHelper.mapper.writeValue(ruleListFile, list)
    }

    @Synchronized
    fun deleteAutoBackupRule(jobName: String) {
        schedulerJobManager.removeJob(jobName)
        val ruleList = getAutoBackupRuleList()
        // An unknown name removes nothing here, and count is reset to the number of rules actually
        // remaining.
        ruleList.removeIf { it.jobName == jobName }
        force(ruleList.toAutoBackupRuleList())
        count = ruleList.size
    }

    @Synchronized
    fun getAutoBackupRuleList(): MutableList<AutoBackupRuleShow> {
        val map = schedulerJobManager.allJobs
        val list = ArrayList<AutoBackupRuleShow>()
        map.forEach { (triggerKey, jobDetail) ->

            val cronTrigger = schedulerJobManager.getTrigger(triggerKey) as CronTrigger
            val dataMap = jobDetail.jobDataMap
            val backupType = dataMap.getString("backupType")
            val previousFireTime = cronTrigger.previousFireTime
            // A rule that has never fired shows an empty previous time.
            val previous = if (previousFireTime != null) {
                SchedulerJobManager.dateFormat.format(previousFireTime)
            } else {
               ""
            }
            val next = cronTrigger.nextFireTime
            list.add(AutoBackupRuleShow(jobDetail.name,
                BackupType.valueOf(backupType),
                cronTrigger.cronExpression,
                previous,
                SchedulerJobManager.dateFormat.format(next)))
        }
        // Generated names share the prefix, so when their millisecond parts have the same length
        // the newest rule comes first.
        list.sortByDescending { it.jobName }
        return list
    }

    companion object {
        private val JOB_NAME_PREFIX = "BACKUP_JOB_"

        /**
         * Shared by every container in the process, so generated names stay distinct across all of
         * them.
         */
        private var lastJobTime = 0L

        // Two rules added in the same millisecond still get different names.
        @Synchronized
        private fun getJobName(): String {
            // If the clock reads 1000 and the last name used 1000, this gives 1001.
            lastJobTime = maxOf(System.currentTimeMillis(), lastJobTime + 1)
            return JOB_NAME_PREFIX + lastJobTime.toString()
        }

        val jobClazz = AutoBackJob::class.java
    }

    class AutoBackJob : Job {
        /**
         * Runs on each cron firing: the free-space check comes first, then the stored backup type
         * is run only on a Slave server, and any other status throws.
         */
        override fun execute(context: JobExecutionContext) {
            val currentServer = HttpOlapServer.current.olapServer
            currentServer.checkExecuteByFreeSpace()
            val backupType = context.mergedJobDataMap.getString("backupType")
            val replicationStatus = currentServer.replicationStatus
            if (replicationStatus == ReplicationStatus.Slave) {
                HttpOlapServer.current.olapServer.backupOlap(BackupType.valueOf(backupType))
            } else {
                throw RuntimeException("not supported status $replicationStatus execute AutoBackJob,#AutoBackupRuleFileContainer")
            }
        }
    }

    override fun close() {
        schedulerJobManager.close()
    }
}

/**
 * Drops the fire times and keeps only the name, type and cron rule that ruleList.json stores.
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
