/*
 * Runs Quartz jobs on cron rules in one scheduler that starts as soon as the manager is built and
 * stops on close. Every job goes into one fixed group, so a job name is its only key for addJob,
 * removeJob, allJobs and getTrigger.
 */
package kd.bos.olap.schedule

import java.io.Closeable
import java.text.SimpleDateFormat
import java.util.Properties

import org.quartz.CronTrigger
import org.quartz.Job
import org.quartz.JobDetail
import org.quartz.Scheduler
import org.quartz.Trigger
import org.quartz.impl.StdSchedulerFactory

/**
 * Quartz jobs that run on a cron rule; each job has a trigger of the same name.
 */
class SchedulerJobManager : Closeable {
    private val scheduler: Scheduler

    /**
     * RAMJobStore keeps jobs and triggers in memory only, so nothing scheduled survives a restart.
     * The pool of two threads lets at most two jobs run at once.
     */
    init {
        val properties = Properties()
        properties["org.quartz.scheduler.instanceName"] = "OlapScheduler"
        properties["org.quartz.scheduler.skipUpdateCheck"] = "true"
        properties["org.quartz.threadPool.class"] = "org.quartz.simpl.SimpleThreadPool"
        properties["org.quartz.threadPool.threadCount"] = "2"
        properties["org.quartz.jobStore.class"] = "org.quartz.simpl.RAMJobStore"
        scheduler = StdSchedulerFactory(properties).scheduler
        scheduler.start()
    }

    /**
     * The job reads params from its JobDataMap. Scheduling a name already in the group makes
     * Quartz throw.
     */
    fun addJob(cron: String, jobName: String, jobClass: Class<out Job>, params: Map<String, String>) {
        val jobDetail = JobDetail(jobName, GROUP, jobClass)
        jobDetail.jobDataMap.putAll(params)
        scheduler.scheduleJob(jobDetail, CronTrigger(jobName, GROUP, cron))
    }

    fun removeJob(jobName: String) {
        scheduler.deleteJob(jobName, GROUP)
    }

    /**
     * Trigger name to job.
     */
    val allJobs: Map<String, JobDetail>
        get() = scheduler.getJobNames(GROUP).associateWith { scheduler.getJobDetail(it, GROUP) }

    fun getTrigger(triggerName: String): Trigger = scheduler.getTrigger(triggerName, GROUP)

    override fun close() {
        scheduler.shutdown()
    }

    companion object {
        private const val GROUP = "autoBackup"
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }
}
