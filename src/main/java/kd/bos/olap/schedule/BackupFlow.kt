/*
 * Backs up every OLAP cube whose transaction version has changed since its last recorded backup,
 * on a fixed-rate schedule, into timestamped files under a "backup" folder placed beside the root
 * path. execute starts the schedule that calls run, and refreshSchedule and closeSchedule later
 * replace or cancel that schedule and write the interval to the web XML. Each pass of run backs up
 * the changed cubes, then deletes old files under the retention limits held in the companion. A
 * successful backup is passed to the configured shell copy command and, when this node is the
 * master, pushed to the other server over HTTP. close records a per-cube version marker and waits
 * for the pool to stop.
 */
package kd.bos.olap.schedule

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kd.bos.olap.server.OlapPaths
import kd.bos.olap.tools.HttpTools
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * command is a format string with two %s slots, both filled with the quoted relative path.
 * interval is counted in timeUnit. masterSlaveRole and adverseIP decide whether each backup is
 * also sent to the other server.
 */
class BackupFlow(private val olapServer: OlapServer, rootPath: String, private val command:String?, private val interval: Int,private val timeUnit: TimeUnit = TimeUnit.MINUTES,
                 private val masterSlaveRole: MasterSlaveRole = MasterSlaveRole.None,private val adverseIP:String="") {

    /**
     * The retention settings live here, so every BackupFlow instance shares them.
     */
    companion object {
        private val backupFileName = "backup"
        val logger: Logger = LoggerFactory.getLogger("BackupLog")
        /**
         * Values of zero or less fall back to 30, and values above 90 are cut to 90: 0 gives 30,
         * 45 stays 45, 120 gives 90.
         */
        var minRetainFiles: Int = 30
            set(value) {
                field = if (value <= 0) 30 else Math.min(90, value)
            }
        /**
         * Uses the same clamping as minRetainFiles. It sets the age, in days, beyond which a
         * surplus file may be deleted.
         */
        var retainDays: Int = 30
            set(value) {
                field = if (value <= 0) 30 else Math.min(90, value)
            }

        fun resetMinRetainFiles() {
            minRetainFiles = 30
        }

        fun resetRetainDays() {
            retainDays = 30
        }
    }

    /**
     * The backup folder is a sibling of rootPath, in rootPath's parent directory, and is not
     * inside rootPath.
     */
    private val backupPath = Paths.get(File(rootPath).parent, backupFileName).toString()
    private val versionContainer = VersionFileContainer(backupPath)
    /**
     * Makes run load the version container only on its first pass.
     */
    private var firstRun: Boolean = true
    private var service: ScheduledExecutorService? = null
    //禁止执行cpu的指令重排，让改变在各线程间能立即生效
    @Volatile
    private var _currentScheduled: ScheduledFuture<*>? = null
    /**
     * Other threads read this through getCurrentInterval, so it is volatile like the future above
     * it. A value of -1 means backups are switched off.
     */
    @Volatile
    private var _currentInterval: Int = interval
    /**
     * The 14-digit pattern here must match the \d{14} in getFilesInfo, or cleanup will not find
     * the backup files.
     */
    private val sdf: SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")
    init {
        logger.info("start init...")
        val backupFile = File(backupPath)
        if (!backupFile.exists()) {
            backupFile.mkdir()
        }
    }

    fun execute() {
        // start schedule
        logger.info("start schedule...")
        // refreshSchedule dereferences this service with !!, so execute must run before it.
        service = Executors.newScheduledThreadPool(4)
        //首次延迟1个时间单位执行
        _currentScheduled = service!!.scheduleAtFixedRate({ this.run() }, 1, interval.toLong(), timeUnit)
    }

    //刷新任务执行时间
    fun refreshSchedule(interval:Int){
        // An interval of zero or less is only logged and never changes the schedule. To stop
        // backups, use closeSchedule.
        if (interval > 0){
            if(interval != _currentInterval) {
                // Passing false lets a run that is already going finish, while @Synchronized on
                // run keeps it from overlapping the new schedule.
                _currentScheduled?.cancel(false)
                _currentScheduled = service!!.scheduleAtFixedRate({ this.run() }, 1, interval.toLong(), timeUnit)
                XmlTool.findByKeyAndUpdateValue(xmlFilePath = OlapPaths.current.webXml, key = "interval", value = interval.toString())
                logger.info("refreshSchedule success,interval : ${_currentInterval} -> ${interval}.")
                _currentInterval = interval
            }
        }
        else {
            logger.warn("refreshSchedule failed,interval is ${interval}.")
        }
    }

    //解除任务执行
    fun closeSchedule():Boolean{
        // With no schedule the result is true. Future.cancel returns false for a task that is
        // already cancelled, so a second close reports failure and leaves the XML alone.
        val result = _currentScheduled?.cancel(false) ?:true
        if (result) {
            //标记备份关闭
            XmlTool.findByKeyAndUpdateValue(xmlFilePath = OlapPaths.current.webXml, key = "interval", value = "-1")
            _currentInterval = -1
            logger.info("closeSchedule success.")
        }
        return result
    }

    fun getCurrentInterval():Int{
        // Returns -1 both when execute has never run and after cancellation, whatever
        // _currentInterval holds.
        return if (_currentScheduled?.isCancelled ?:true) -1 else _currentInterval
    }

    // Synchronized: after refreshSchedule, a run of the old schedule may still be going.
    @Synchronized
    fun run() {
        // Every exception is caught here, because ScheduledExecutorService drops all later runs of
        // a periodic task once it throws.
        try {
            logger.info("start run...")
            val cubes = olapServer.getCubes()
            val cubeSize = cubes.size
            // When there are no cubes, the pass returns early and cleanup is skipped.
            if (cubeSize == 0) {
                return
            }

            if (firstRun) {
                val result = versionContainer.load()
                // If loading fails, each cube is stored as "-1". That differs from any real
                // version, so needUpdate forces a full backup of every cube.
                if (result) {
                    cubes.forEach { cube -> startBackupCubes(cube, cubeSize) }
                } else {
                    cubes.forEach { cube ->
                        versionContainer.put(cube, "-1")
                        startBackupCubes(cube, cubeSize);
                    }
                }
                firstRun = false
            } else
                cubes.forEach { cube -> startBackupCubes(cube, cubeSize) }
            logger.info("all cubes is backup")
            cleanBackupFiles()
        } catch (e: Exception) {
            logger.error(e.message, e)
        }
    }


    private fun cleanBackupFiles() {
        val allBackupFiles = getFilesInfo()
        // Keys are cube folder names, and values pair each file name with its last-modified time.
        allBackupFiles.forEach { (name, list) ->
            val listBySort = list.sortedBy { it.second }
            val listSize = listBySort.size
            // Only files beyond the newest minRetainFiles can be deleted. With 35 files and a
            // limit of 30, the 5 oldest are candidates.
            if (listSize > minRetainFiles) {
                for (i in 0 until (listSize - minRetainFiles)) {
                    val lastModifyTime = listBySort[i].second
                    // 24L*3600*1000 is 86,400,000 ms per day. The Long keeps retainDays times that
                    // from overflowing.
                    if ((System.currentTimeMillis() - lastModifyTime) > retainDays * (24L*3600*1000)) {
                        val file = File(Paths.get(backupPath, name, listBySort[i].first).toString())
                        if (file.exists()) {
                            file.delete()
                            logger.info("clean ${file.absolutePath} finished.")
                        }
                    } else
                        return@forEach
                }
            }
        }
    }

    private fun getFilesInfo(): HashMap<String, List<Pair<String, Long>>> {
        val backupBaseFolder = File(this.backupPath)
        //使用广度优先搜索,减少递归调用
        val fileQueue = LinkedList<File>()
        val hashResult = HashMap<String, List<Pair<String, Long>>>()
        if (backupBaseFolder.exists()) {
            // The loop is breadth-first over a queue instead of recursion. A null listing means
            // the folder can't be read, so an empty map is returned.
            fileQueue.addAll(backupBaseFolder.listFiles()?: return hashResult)
            while (fileQueue.isNotEmpty()) {
                val file = fileQueue.removeFirst()
                val subFiles = file.listFiles()
                // listFiles returns null for plain files, so only directories add an entry.
                if (subFiles != null) {
                    val fileList = ArrayList<Pair<String, Long>>()
                    for (f in subFiles) {
                        if (f.isDirectory)
                            fileQueue.add(f)
                        else {
                            val name = f.name
                            // The pattern must match the whole name, so "sales-" followed by 14
                            // digits and ".backup" counts, while extra suffixes or shorter stamps
                            // are ignored.
                            val regex = Regex("^${file.name}-\\d{14}\\.backup")
                            if (regex.matches(name)) {
                                fileList.add(Pair(f.name, f.lastModified()))
                            }
                        }
                    }
                    if (fileList.isNotEmpty())
                        // A later directory with the same name replaces an earlier entry.
                        hashResult[file.name] = fileList
                }
            }
        }
        return hashResult
    }

    private fun startBackupCubes(cube: String, cubeSize: Int) {
        // The stored version is updated only after a successful backup. A failed cube keeps its
        // old version and is tried again on the next pass.
        val currentVersion = needUpdate(cube)
        //获取版本号，不等于-1说明需要备份
        if (currentVersion >= 0L) {
            logger.info("$cube starting backup.(size: $cubeSize, path: $backupPath)")
            // backup to local file
            if (backupToLocalFile(cube)) {
                versionContainer.put(cube,currentVersion.toString())
                logger.info("$cube backup finished")
            }
        }
    }


    /**
     * 版本号不相同时，需要备份
     * @param cubeName cube名字
     * @return 需要备份时返回当前版本号，否则返回-1
     */
    private fun needUpdate(cubeName: String): Long {
        // A cube with no stored version is treated as "0".
        val version = versionContainer.get(cubeName) ?: "0"
        try {
            val currentVersion = this.olapServer.getTransactionVersion(cubeName)
            // With a stored "5" and a current 7 this returns 7. With stored and current both 7 it
            // returns -1. A non-numeric stored value throws and ends in the catch below.
            return if (currentVersion != version.toLong()) currentVersion else -1L
        }
        catch (ex:Exception){
            logger.error("get cube:$cubeName version error",ex)
            return -1L
        }

    }


    private fun backupToLocalFile(cubeName: String): Boolean {
        val file = DirectFile()
        val cubeFile = Paths.get(this.backupPath, cubeName).toFile()
        // The first time a cube gets a folder, the copy command runs on that folder before any
        // backup file exists.
        if (!cubeFile.exists()) {
            cubeFile.mkdir()
            //如果该cube从未备份过则先执行复制命令
            copyToCommand(relativePath = cubeName)
        }
        val backupCubeFileName = "$cubeName-${sdf.format(Date())}.backup"
        file.url = Paths.get(cubeFile.absolutePath, backupCubeFileName).toString()

        logger.info("local path: ${file.url}")
        val cmd = BackupCommandInfo(file)
        var outputStream: OutputStream? = null
        try {
            outputStream = file.outputStream()
            this.olapServer.backup(cmd, OlapSession(cubeName), outputStream)
        } catch (ex: Exception) {
            logger.error("$cubeName backup failed...", ex)
            // The stream is set to null so that the finally block skips the copy and the
            // replication for a failed backup.
            outputStream?.close()
            outputStream = null
            // The partial file, if the stream made one, is removed so it is never copied, sent to
            // the other server or kept by cleanup.
            Files.deleteIfExists(Paths.get(file.url))
            val reportId = "AutoBackupFailed-$cubeName"
            val report = HealthReport(
                reportId,
                cubeName,
                "$reportId: auto backup failed! There may be some mistakes.",
                HealthReportLevel.Error,
                (PrivilegeType.Write.code or PrivilegeType.Compute.code or PrivilegeType.MetadataWrite.code)
            )
            this.olapServer.healthReports.commit(report)
            return false;
        }
        finally {
            // This runs only on success, after the catch has returned or the try has finished. The
            // stream is closed before the file is copied or sent.
            outputStream?.apply {
                close()
                //执行复制命令
                copyToCommand(relativePath = "$cubeName/$backupCubeFileName")
                //发送详细备份文件重对方服务器进行更新
                recoveryToSlaveServer(cubeName,file)
            }
        }
        return true;

    }

    private fun recoveryToSlaveServer(cubeName: String,backupFile: DirectFile){
        // Only a master with a non-blank adverseIP pushes the backup. All other roles do nothing
        // here.
        if(masterSlaveRole==MasterSlaveRole.Master){
            if(adverseIP.isNotBlank())
            {
                try {
                    logger.info("start recoveryToSlaveServer :${adverseIP}")
                    //先删除所有数据
                    val cmd = MetadataCommandInfo()
                    cmd.setMetadataType(MetadataTypes.Cube)
                    cmd.setAction(CommandTypes.drop)
                    cmd.setName(cubeName)

                    val dropCubeConn = HttpTools.createConnection(cubeName,"http://$adverseIP/bos-olap-webserver/services/httpolap/updateMetadata");
                    dropCubeConn.setRequestProperty("Content-Type", "application/json")
                    dropCubeConn.connect()
                    val out = dropCubeConn.getOutputStream()
                    val s = JsonHelper.mapper.writeValueAsString(cmd)
                    out.write(s.toByteArray())
                    out.flush()
                    // Calling getResponseCode sends the request. A failed drop is only logged, and
                    // the recovery upload still goes ahead.
                    if(dropCubeConn.getResponseCode()!=HttpURLConnection.HTTP_OK){
                        logger.warn("drop cube $cubeName failed!")
                    }
                    dropCubeConn.disconnect()

                    val recoveryConn = HttpTools.createConnection(cubeName, "http://$adverseIP/bos-olap-webserver/services/httpolap/recovery.v2")
                    // The command header carries the cube name. The backup bytes go in the request
                    // body as application/octet-stream.
                    val cmdInfo=RecoveryCommandInfo(cubeName,DirectFile())
                    recoveryConn.setRequestProperty("cubeName", cmdInfo.cubeName)
                    recoveryConn.setRequestProperty("Content-Type", "application/octet-stream")
                    recoveryConn.setRequestProperty("command", JsonHelper.mapper.writeValueAsString(cmdInfo))
                    val outputStream = recoveryConn.getOutputStream()

                    // 从文件中读取数据并发送到服务器
                    backupFile.inputStream().use { inputStream ->
                        val buffer = ByteArray(1024)
                        var bytesRead = inputStream.read(buffer)
                        // Copies the file in 1024-byte chunks until read returns -1 at end of
                        // stream.
                        while (bytesRead >= 0) {
                            outputStream.write(buffer, 0, bytesRead)
                            bytesRead = inputStream.read(buffer)
                        }
                    }

                    outputStream.flush()
                    if(recoveryConn.getResponseCode()!=HttpURLConnection.HTTP_OK){
                        logger.warn("recovery cube $cubeName failed!")
                    }
                    recoveryConn.disconnect()
                    logger.info("finish recoveryToSlaveServer")
                }
                catch (e:Exception){
                    // Errors are logged and not rethrown, so a failed push still leaves the local
                    // backup counted as successful.
                    logger.error("recoveryToSlaveServer",e)

                }
            }
        }
    }
    private fun copyToCommand(relativePath: String) {
        if (!this.command.isNullOrEmpty()) {
            val quotedPath = shellQuote(relativePath)
            // Both %s slots get the same quoted path, for example a source and a destination built
            // from one relative path.
            val realCMD = String.format(this.command, quotedPath, quotedPath)
            val infoResult = StringBuilder("scp info：")
            val errorResult = StringBuilder("scp error：")
            try {
                logger.info("copy command is :$realCMD")
                // The command is run through /bin/sh -c, so shellQuote is what keeps spaces and
                // quotes in the path from being read by the shell. The process exit code is never
                // checked.
                val proc = Runtime.getRuntime().exec(arrayOf("/bin/sh", "-c", realCMD))
                val bufrIn = BufferedReader(InputStreamReader(proc.inputStream, "UTF-8"))
                val bufrError = BufferedReader(InputStreamReader(proc.errorStream, "UTF-8"))
                var line = bufrIn.readLine()
                while (line != null) {
                    infoResult.append(line).append('\n')
                    line = bufrIn.readLine()
                }
                // stderr is read only after stdout has closed. Its text is logged only when an
                // exception occurs.
                line = bufrError.readLine()
                while (line != null) {
                    errorResult.append(line).append('\n')
                    line = bufrError.readLine()
                }
            } catch (e: Exception) {
                logger.error(realCMD, e)
                logger.info(errorResult.toString())
            } finally {
                logger.info(infoResult.toString())
            }

        } else
            logger.info("command in backup.properties is null")
    }

    private fun shellQuote(value: String): String {
        // Each ' becomes '\'' (end the quote, add an escaped quote, reopen the quote), so ab'c
        // turns into 'ab'\''c'.
        return "'" + value.replace("'", "'\\''") + "'"
    }


    //关闭服务
    fun close() {
        try {
            val cubes = this.olapServer.getCubes()
            if(cubes.isNotEmpty()){
                for(cube in cubes){
                    // A cube with changes not yet backed up is marked "-2" and any other cube "0".
                    // Either value is compared with the current version by needUpdate after the
                    // container is next loaded.
                    if(needUpdate(cube)>=0){
                        versionContainer.put(cube,"-2")
                    }
                    else{
                        versionContainer.put(cube,"0")
                    }
                }
            }
        }
        catch (ex:Exception){
            logger.error("write version.dat error when closed",ex)
        }
        //等到线程关闭
        service?.apply {
            shutdown()
            // Waits up to 1800 seconds for a running backup to finish. Runs that are already
            // scheduled are not interrupted.
            awaitTermination(1800L, TimeUnit.SECONDS)
        }
    }


}
