/*
 * Hosts the OLAP engine inside a servlet container and configures it from the context's init
 * parameters. Construction creates the database and tempdb folders under the working directory,
 * starts an OlapServer, adds the logging, profiling, refresh, statistics, trace and custom
 * plugins, then sets up replication and the backup flow. The flow sits in a mutable field that
 * refreshSchedule, closeSchedule and getCurrentInterval later read or create. close tears down the
 * flow, the rule file container, the engine and the logback context once. The companion holds the
 * process-wide current instance, which must be set before it is read.
 */
package kd.bos.olap.server

import ch.qos.logback.classic.LoggerContext

import java.io.File
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import javax.servlet.ServletContext

import kd.bos.olap.log.OlapProfileLogPlugin
import kd.bos.olap.log.OlapTransactionLogPlugin
import kd.bos.olap.logTrace.OlapTrace
import kd.bos.olap.performanceStatistics.CommandExecuteContainer
import kd.bos.olap.schedule.AutoBackupRuleFileContainer
import kd.bos.olap.schedule.BackupFlow
import kd.bos.olap.schedule.MasterSlaveRole
import kd.bos.olap.schedule.RefreshContextPlugin
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer.common.setComputingTimeOut
import kd.bos.olapServer.common.setDefaultWorkerCount
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.replication.ReplicationContext
import kd.bos.olapServer.replication.ReplicationStatus
import kd.bos.olapServer.server.OlapServer

import org.slf4j.ILoggerFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import kotlin.system.exitProcess

class HttpOlapServer(val context: ServletContext) {

    /**
     * Asserted non-null; the database, tempdb and conf paths are all derived from it.
     */
    val rootPath: String = System.getProperty("user.dir")!!
    /**
     * Null when the configured interval is not positive or startup of the flow failed;
     * refreshSchedule can create it later.
     */
    private var flow: BackupFlow? = null
    val databasePath: String
    val tempDbPath: File
    /**
     * Lets close run its teardown only once.
     */
    private var isClosed = false

    val olapServer: OlapServer

    val isTransactionLogEnabled: Boolean

    val olapTrace : OlapTrace
    val transactionLog: OlapTransactionLogPlugin
    val olapProfile: OlapProfileLogPlugin
    val masterSlaveRole: MasterSlaveRole
    val commandExecuteContainer : CommandExecuteContainer

    val securityManager: OlapSecurityManager
    private val confPath : String
    /**
     * Created only when replication does not report Master status.
     */
    var ruleFileContainer: AutoBackupRuleFileContainer?=null

    /**
     * Starts at 0 and is an AtomicLong so it can be updated from several threads.
     */
    val nextCommandId = AtomicLong()

    /**
     * With no flow yet, starts one at this interval and writes the interval into conf/web.xml so
     * it is kept; then refreshes the schedule in either case.
     */
    fun refreshSchedule(interval: Int){
        if(flow==null){
            flow=startAutoBackup(interval)
            //update web.xml
            XmlTool.findByKeyAndUpdateValue(Paths.get(confPath,"web.xml").toString(),"interval",interval.toString())

        }
        flow!!.refreshSchedule(interval)
    }

    fun closeSchedule():Boolean{
        // Returns true when there is no flow, otherwise whatever the flow reports.
        return flow?.closeSchedule()?:true
    }

    fun getCurrentInterval():Int
    {
        // -1 signals that no backup flow exists.
        return flow?.getCurrentInterval()?:-1
    }

    /**
     * A missing or non-integer value is skipped, leaving the engine's default; for example "30s"
     * for computingTimeOut is ignored.
     */
    private fun initComputingParameter(context: ServletContext)
    {
        //computingTimeOut
        val computingTimeOutStr = context.getInitParameter("computingTimeOut")
        if (computingTimeOutStr!=null) {
            val computingTimeOut = computingTimeOutStr.toIntOrNull()
            if(computingTimeOut!=null) {
                setComputingTimeOut(computingTimeOut)
            }
        }
        //defaultWorkerCount
        val defaultWorkerCountStr = context.getInitParameter("defaultWorkerCount")
        if (defaultWorkerCountStr!=null) {
            val result = defaultWorkerCountStr.toIntOrNull()
            if(result!=null) {
                setDefaultWorkerCount(result)
            }
        }

    }

    //Validation of file existence and creation
    private fun initDatabasePath(): String {
        // mkdir creates only the last folder, so rootPath must already exist.
        val databaseDir = Paths.get(rootPath, "database").toFile()
        if (!databaseDir.exists()) {
            databaseDir.mkdir()
        }

        println("Database path  : " + databaseDir.path)
        return databaseDir.path
    }

    private fun initTempDbPath():File{
        // tempdb is a sibling of the database folder, e.g. rootPath/database gives
        // rootPath/tempdb.
        val tempDbDir=Paths.get(File(databasePath).parent,"tempdb").toFile()
        if(!tempDbDir.exists()){
            tempDbDir.mkdir()
        }
        return tempDbDir
    }

    /**
     * Builds and starts a flow only for a positive interval, reading the command, time unit, peer
     * address and retention settings first; otherwise returns null.
     */
    private fun startAutoBackup(interval: Int): BackupFlow? {
        if (interval > 0) {
            //warn if not set the command
            val command = context.getInitParameter("command")
            if (command == null) {
                backupLogger.warn("the command is not set in web.xml, the backup file will not be copied to remote server")
            }
            //set the time unit, default to minutes if not set
            val timeUnit = getAutoBackupTimeUnit(context);
            val adverseIP=getAdverseIP(context)
            // Only a warning; the flow still starts with an empty address.
            if(masterSlaveRole!=MasterSlaveRole.None&&adverseIP.isBlank()){
                backupLogger.warn("When the masterSlaveRole is set to master or slave, but not set adverseIP.")
            }
            //set auto backup file clean
            val minRetainFiles = getMinRetainFiles(context)
            val retainDays = getRetainDays(context)
            // Both values must parse and be positive; e.g. minRetainFiles=5 with retainDays=0
            // keeps BackupFlow's defaults. These fields are static on BackupFlow, so they apply to
            // every flow.
            if (minRetainFiles != null && retainDays != null && minRetainFiles > 0 && retainDays > 0) {
                BackupFlow.minRetainFiles = minRetainFiles
                BackupFlow.retainDays = retainDays
                backupLogger.info("the minRetainFiles:" + minRetainFiles + " and retainDays:" + retainDays + " config,it can auto clean backup files.")
            } else {
                backupLogger.warn("the minRetainFiles:" + minRetainFiles + " and retainDays:" + retainDays + " not config,it will be default config minRetainFiles:" + BackupFlow.minRetainFiles + " and retainDays:" + BackupFlow.retainDays + " to clean backup files.")
            }

            val flow = BackupFlow(olapServer, databasePath, command, interval, timeUnit,masterSlaveRole,adverseIP)
            // The flow is already executing when it is returned and stored.
            flow.execute()
            backupLogger.info("the auto backup is in run")
            return flow
        }
        backupLogger.warn("the auto backup is not in run, because the interval is :" + interval + ", is less than 0")
        return null
    }

    /**
     * A missing or non-integer value yields -1, which makes startAutoBackup skip the backup; e.g.
     * "abc" gives -1.
     */
    private fun getAutoBackupInterval(context: ServletContext): Int {
        val interval = context.getInitParameter("interval")
        backupLogger.info("auto-backup interval is: " + interval)
        var result = -1
        try {
            if (interval != null) {
                result = Integer.valueOf(interval)
            }
        } catch (ex: Exception) {
            backupLogger.warn("the interval is set error value in web.xml, set it to default: -1")
        }
        return result
    }

    /**
     * Only the exact text "second" gives SECONDS; missing, "minute" or anything else such as
     * "hour" gives MINUTES.
     */
    private fun getAutoBackupTimeUnit(context: ServletContext): TimeUnit {
        val timeUnit = context.getInitParameter("timeUnit")
        backupLogger.info("auto-backup time unit is: " + timeUnit)
        if (timeUnit == null) {
            return TimeUnit.MINUTES;
        } else {
            when (timeUnit) {
                "second" -> return TimeUnit.SECONDS;
                "minute" -> return TimeUnit.MINUTES;
                else -> return TimeUnit.MINUTES;
            }
        }
    }

    /**
     * Both "none" and a missing value yield an empty string, which startAutoBackup treats as not
     * set.
     */
    private fun getAdverseIP(context: ServletContext): String {
        val adverseIP = context.getInitParameter("adverseIP")
        backupLogger.info("adverseIP is: " + adverseIP)
        if(adverseIP != null) {
            when(adverseIP){
                "none"->return ""
                else ->return adverseIP
            }
        } else {
            return "";
        }
    }

    /**
     * Null when missing or not an integer, which startAutoBackup treats as not configured.
     */
    private fun getMinRetainFiles(context: ServletContext): Int? {
        val minRetainFiles = context.getInitParameter("minRetainFiles")
        backupLogger.info("minRetainFiles is: " + minRetainFiles)
        return minRetainFiles?.toIntOrNull()
    }

    private fun getRetainDays(context: ServletContext): Int? {
        val retainDays = context.getInitParameter("retainDays")
        backupLogger.info("retainDays is: " + retainDays)
        return retainDays?.toIntOrNull()
    }

    /**
     * Matching is exact and case-sensitive, so "Master" yields None.
     */
    private fun getMasterSlaveRole(context: ServletContext): MasterSlaveRole
    {
        val masterSlaveRole = context.getInitParameter("masterSlaveRole")
        backupLogger.info("masterSlaveRole is: " + masterSlaveRole)
        if(masterSlaveRole != null) {
            when(masterSlaveRole){
                "master"->return MasterSlaveRole.Master
                "slave" ->return MasterSlaveRole.Slave
                else->return MasterSlaveRole.None
            }
        } else {
            return MasterSlaveRole.None;
        }
    }

    /**
     * -1 when missing or not a Long; the value goes straight to the OlapServer constructor.
     */
    private fun getGcTime(context: ServletContext): Long {
        val time = context.getInitParameter("gcTime")
        var result = -1L
        try {
            if (time != null) {
                result = time.toLong()
            }
        } catch (ex: Exception) {
            backupLogger.warn("the gcTime is set error value in web.xml, set it to default: -1")
        }
        return result
    }

    /**
     * 0 when missing or not an integer; used both for the replication context and in the config
     * digest.
     */
    private fun getWebPort(context: ServletContext): Int {
        val webPort = context.getInitParameter("port")
        var result = 0
        try {
            if (webPort != null) {
                result = webPort.toInt()
            }
        } catch (ex: Exception) {
            backupLogger.warn("the port is set error value in web.xml, set it to default: 0")
        }
        return result
    }

    // generate md5 information of the sensitive config values
    private fun getSensitiveConfigMd5(context: ServletContext): ByteArray {
        // Digest of the major and minor version, each cut to its low 8 bits, the raw dynamicCalc
        // text when present, and the port as decimal text; e.g. versions 1 and 257 feed the same
        // byte.
        val md = MessageDigest.getInstance("MD5")

        val version = Version.currentVersion!!
        md.update(version.majorVersion.toByte())
        md.update(version.minorVersion.toByte())

        if(context.getInitParameter("dynamicCalc") != null) {
            val isDynamicCalc = context.getInitParameter("dynamicCalc")
            md.update(isDynamicCalc.toByteArray())
        }

        val port = getWebPort(context).toString()
        md.update(port.toByteArray())

        return md.digest();
    }

    /**
     * Only the exact lowercase "true" enables it; "TRUE" or a missing value gives false.
     */
    private fun getTransactionLogEnabled(context:ServletContext):Boolean{
        val transactionLogEnabled=context.getInitParameter("TransactionLogEnabled")
        logger.info("TransactionLogEnabled: " + transactionLogEnabled)
        return "true"==transactionLogEnabled
    }


    /**
     * Order matters: tempDbPath uses databasePath's parent, the engine must exist before plugins
     * and replication, confPath before the security manager, and masterSlaveRole before the backup
     * flow reads it.
     */
    init {
        databasePath = initDatabasePath()
        tempDbPath = initTempDbPath()
        masterSlaveRole=getMasterSlaveRole(context)
        confPath=Paths.get(rootPath, "conf").toString()
        olapServer = OlapServer(databasePath, true,getGcTime(context))
        isTransactionLogEnabled = getTransactionLogEnabled(context)
        securityManager=OlapSecurityManager(Paths.get(confPath,"shiro.ini").toString())
        // Every plugin below is built on the engine's shared plugin context.
        val pluginContext = olapServer.plugins.context
        transactionLog = OlapTransactionLogPlugin(databasePath, pluginContext)
        olapProfile=OlapProfileLogPlugin(rootPath, pluginContext)
        // Receives this instance while construction is still running.
        commandExecuteContainer= CommandExecuteContainer(this, pluginContext)
        olapServer.plugins.add(transactionLog)
        olapServer.plugins.add(olapProfile)
        olapServer.plugins.add(RefreshContextPlugin(pluginContext))
        olapServer.plugins.add(commandExecuteContainer)
        olapTrace= OlapTrace(pluginContext)
        olapServer.plugins.add(olapTrace)

        // loading OlapWorkspacePlugin
        val customPluginsList = PluginLoader().getPlugins(pluginContext, context)

        // Custom plugins are added after the built-in ones.
        for(olapWorkspacePlugin in customPluginsList) {
            olapServer.plugins.add(olapWorkspacePlugin)
        }

        // Any failure building the digest or initialising replication ends the process with status
        // 1.
        try {
            val replicationContext = ReplicationContext(getWebPort(context),getSensitiveConfigMd5(context))
            olapServer.initReplication(confPath,replicationContext)
            val replicationStatus = olapServer.replicationStatus
            // A Master gets no rule file container.
            if(replicationStatus == ReplicationStatus.Master) {
                println("Server status ${replicationStatus} not config autoBackJob")
            }
            else {
                print("Server status ${replicationStatus} config autoBackJob success")

                // only config rule file when not master
                ruleFileContainer = AutoBackupRuleFileContainer(confPath)
            }
        } catch (ex: Exception) {
            System.err.println(ex)
            ex.printStackTrace()
            exitProcess(1) // error status code 1: replication init failed
        }
        // Started after replication, so the rule file container already exists when the flow runs.
        flow = getBackupFlow()
        initComputingParameter(context)
    }

    /**
     * Errors from reading the interval or starting the flow are logged and give null, so
     * construction continues without backup.
     */
    private fun getBackupFlow(): BackupFlow? {
        try {
            val interval = getAutoBackupInterval(context)
            return startAutoBackup(interval)
        } catch (e: Exception) {
            backupLogger.error("the auto backup schedule is not in run", e)
        }
        return null
    }

    /**
     * Stops the backup flow, the rule file container and the engine in that order, and stops the
     * logback context last so the steps before it can still log.
     */
    fun close(){
        if(isClosed)
        {
            return
        }
        flow?.close()
        ruleFileContainer?.close()
        olapServer.close()
        val iLoggerFactory : ILoggerFactory = LoggerFactory.getILoggerFactory()
        // Stopped only when SLF4J is backed by logback.
        if(iLoggerFactory is LoggerContext){
            iLoggerFactory.stop()
        }
        // Set only after every step completes, so an exception above leaves close able to run
        // again.
        isClosed = true
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(this.javaClass)
        /**
         * Backup messages go through BackupFlow's logger.
         */
        private val backupLogger: Logger = BackupFlow.logger

        private var currentServer:HttpOlapServer?=null
        /**
         * Reading before any assignment throws NullPointerException from the non-null assertion.
         */
        var current:HttpOlapServer
        set(value:HttpOlapServer){
            currentServer=value
        }
        get(){
            return currentServer!!
        }
    }
}
