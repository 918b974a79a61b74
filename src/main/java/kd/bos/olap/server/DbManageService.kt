/*
 * Exposes administrative operations of an OLAP server as HTTP endpoints under /dbmanage. These
 * cover cube and member lookup, backup listing and restore, profiling, CSV import and export,
 * monitoring and cancelling running commands, benchmarks, server versions, replication status and
 * health reports. Most endpoints build an Http…CommandExecutor from the servlet request, the
 * response and the shared HttpOlapServer, then return the string its execute() produces. The other
 * endpoints read currentServer.olapServer, the profile object or the file system directly. The
 * health-report endpoints bracket their work with a role login and a logout in finally.
 */
package kd.bos.olap.server

import com.google.inject.servlet.RequestParameters
import kd.bos.olap.performanceStatistics.CommandExecutorItem
import kd.bos.olap.server.executor.HttpAutoBackupCommandExecutor
import kd.bos.olap.server.executor.HttpBenchmarkCommandExecutor
import kd.bos.olap.server.executor.HttpCancelCommandExecutor
import kd.bos.olap.server.executor.HttpCloseBackupCommandExecutor
import kd.bos.olap.server.executor.HttpCloseCommandExecutor
import kd.bos.olap.server.executor.HttpCommandExecutor
import kd.bos.olap.server.executor.HttpDeleteVersionCommandExecutor
import kd.bos.olap.server.executor.HttpDownloadCommandExecutor
import kd.bos.olap.server.executor.HttpExportCommandExecutor
import kd.bos.olap.server.executor.HttpFileTreeCommandExecutor
import kd.bos.olap.server.executor.HttpImportCommandExecutor
import kd.bos.olap.server.executor.HttpIsReadyCommandExecutor
import kd.bos.olap.server.executor.HttpMetaCommandExecutor
import kd.bos.olap.server.executor.HttpRecoveryCommandExecutor
import kd.bos.olap.server.executor.HttpSwitchMasterCommandExecutor
import kd.bos.olap.server.executor.HttpSwitchServerCommandExecutor
import kd.bos.olap.server.executor.HttpUpgradeServerCommandExecutor
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olap.schedule.DirectFile
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.dataSources.ExportCommandInfo
import kd.bos.olapServer.dataSources.ImportCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfoV2
import kd.bos.olapServer.function.FunctionDefine
import kd.bos.olapServer.function.FunctionInfo
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import kotlin.concurrent.thread
import org.apache.commons.csv.CSVFormat
import org.apache.commons.io.input.BOMInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.nio.file.Paths
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType

/**
 * Every endpoint path is relative to /dbmanage. The single constructor argument is the server
 * object whose olapServer, paths, profile and executor container all of these methods read.
 */
@Path("/dbmanage")
class DbManageService(private val currentServer: HttpOlapServer){
    /**
     * Read once at construction. It is used only by the three health-report endpoints, which log
     * in by role.
     */
    private val securityManager: OlapSecurityManager = currentServer.securityManager
    @POST
    @Path("/dbstructure")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun getDBStructure(): String? {
        // Each cube name is copied in the order olapServer.cubes yields it, so the JSON lists the
        // names under the builder's cubes property.
        val olapMetadataBuilder = OlapMetadataBuilder()
        for (cubeName in currentServer.olapServer.cubes) {
            olapMetadataBuilder.cubes.add(cubeName)
        }
        return JsonHelper.mapper.writeValueAsString(olapMetadataBuilder)
    }

    /**
     * Private holder that only shapes the JSON written by getDBStructure.
     */
    private class OlapMetadataBuilder(val cubes: MutableList<String> = mutableListOf<String>())

    @POST
    @Path("/cubestructure")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun getCubeStructure(@HeaderParam("cubeName") cubeName: String): String? {
        return currentServer.olapServer.getCubeMetadata(cubeName)
    }

    @POST
    @Path("/dimension")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun searchMembers(@HeaderParam("cubeName") cubeName: String,
                      @HeaderParam("dimName") dimName: String,
                      @HeaderParam("text") text: String
    ): List<ImmutablePropertyBag> {
        // The text header, the number 200 and the dimension's members go to NameFilter. The
        // response is the list its search() returns.
        return NameFilter(text, 200, currentServer.olapServer.getMembers(cubeName, dimName)).search()
    }

    @POST
    @Path("/searchCubes")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun searchCubes(text: String):List<ImmutablePropertyBag> {
        val olapServer = currentServer.olapServer
        // The cube list is reversed, so later entries reach NameFilter first. Because map runs
        // over a Sequence, getCubeProperties is called lazily, only for cubes that NameFilter
        // actually pulls.
        return NameFilter(text, 30, olapServer.cubes.reversed().asSequence().map{
            x -> olapServer.getCubeProperties(x)}).search()
    }

    @POST
    @Path("/getBackupFiles")
    @Produces(MediaType.APPLICATION_JSON)
    fun getBackupFiles(@HeaderParam("cubeName") cubeName: String): Array<String> {
        // The cube name passes through checkFileName inside getCubeBackupPath. When the path is
        // missing or is not a directory, the answer is an empty array instead of an error.
        val file = File(getCubeBackupPath(cubeName))
        return if (file.exists() && file.isDirectory) file.list() else arrayOf()
    }

    // Rejects names that contain path separators or refer to the current or parent directory
    private fun checkFileName(name:String){
        // For example, "sales" passes, while "../sales", "a/b" and "a\b" throw the exception built
        // from Res.DBManageServerException_1.
        if (name.contains("/") || name.contains("\\") || name == "." || name == "..")
            throw Res.getRuntimeException(Res.DBManageServerException_1, name)
    }

    private fun getCubeBackupPath(cubeName:String):String {
        checkFileName(cubeName)
        // The backup folder sits beside the database folder. With databasePath /data/olap/db, the
        // parent is /data/olap, so cube "sales" resolves to /data/olap/backup/sales.
        val rootPath = Paths.get(currentServer.databasePath).parent
        return Paths.get(Paths.get(rootPath.toString(), "backup").toString(), cubeName).toString()
    }

    @POST
    @Path("/recoveryFromLocal")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun recoveryFromLocal(
        @HeaderParam("cubeName") cubeName: String,
        fileName: String,
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        // Both the cubeName header and the body must be non-blank; require throws
        // IllegalArgumentException otherwise.
        require(cubeName.isNotBlank())
        require(fileName.isNotBlank())

        // The body names a file that is appended to the backup path. Checking it keeps the
        // resolved file a direct child of the cube's backup folder.
        checkFileName(fileName)

        val file = Paths.get(getCubeBackupPath(cubeName), fileName).toFile()
        // A missing backup answers "false" before anything is dropped, so the existing cube is
        // left untouched.
        if (!file.exists())
            return "false"

        // The restore first drops the cube through a metadata command, then rebuilds it from the
        // backup file.
        val cmd = MetadataCommandInfo().apply {
            metadataType = MetadataTypes.Cube
            action = CommandTypes.drop
            name = cubeName
        }

        val executor =  HttpMetaCommandExecutor(req, response, currentServer, cmd)
        val result = executor.execute()
        // Recovery continues only when the drop answers exactly "true". Any other string from the
        // drop executor is returned unchanged and the backup file is never opened.
        if (result != "true")
            return result
        val recoveryCmd = RecoveryCommandInfo(cubeName, DirectFile())
        // use closes the file stream once the recovery executor returns or throws. Because use is
        // inline, the return inside the lambda leaves recoveryFromLocal itself.
        file.inputStream().use {
            return HttpRecoveryCommandExecutor(req, response, currentServer, recoveryCmd, it).execute()
        }
    }

    @POST
    @Path("/isReady")
    @Produces(MediaType.TEXT_PLAIN)
    fun isServerReady(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return HttpIsReadyCommandExecutor(req, response, currentServer).execute()
    }

    @POST
    @Path("/close")
    @Produces(MediaType.TEXT_PLAIN)
    fun close(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        val result = HttpCloseCommandExecutor(req, response, currentServer).execute()
        // Only a "true" close result schedules a shutdown. The background thread waits one second
        // so this response can be sent first. When OlapWebServerMain.currentServer is null,
        // nothing is stopped.
        if(result == "true"){
            // Stop the web server shortly after answering the request
            thread {
                Thread.sleep(1000)
                val server = OlapWebServerMain.currentServer
                server?.stop()
            }
        }
        return result
    }

    @GET
    @Path("/getRuntimeInfo")
    @Produces(MediaType.APPLICATION_JSON)
    fun getRuntimeInfo(): String {
        return FileTool.getRuntimeInfo(currentServer)
    }

    @POST
    @Path("/authentication")
    fun authentication(): Boolean {
        return true;
    }

    @POST
    @Path("/fileTree")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun getFileTree(directory:String, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The plain-text body is the directory handed to the file-tree executor.
        val executor = HttpFileTreeCommandExecutor(req, response, currentServer, directory)
        return executor.execute()
    }

    @POST
    @Path("/getCubeRowCount")
    fun getCubeRowCount(@HeaderParam("cubeName") cubeName: String): String {
        // The row count is sent back as decimal text.
        return currentServer.olapServer.getRowCount(cubeName).toString()
    }

    @POST
    @Path("/download")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun download(path: List<String>, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The JSON body is deserialized into the list of path strings that the download executor
        // receives.
        val executor = HttpDownloadCommandExecutor(path, req, response, currentServer)
        return executor.execute()
    }

    @POST
    @Path("/startProfile")
    fun startProfile(@HeaderParam("cubeName") cubeName:String):String {
        // Answers "true" whenever start returns without throwing; the same holds for stopProfile.
        currentServer.olapProfile.start(cubeName)
        return "true"
    }

    @POST
    @Path("/stopProfile")
    fun stopProfile(@HeaderParam("cubeName") cubeName:String):String {
        currentServer.olapProfile.stop(cubeName)
        return "true"
    }

    @POST
    @Path("/getProfileState")
    fun getProfileState(@HeaderParam("cubeName") cubeName:String):String {
        // Yields "true" only when a plugin exists for the cube and its enabled flag is true. A
        // null plugin gives "false".
        return (currentServer.olapProfile.tryGetCubePlugin(cubeName)?.enabled == true).toString();
    }

    @POST
    @Path("/getProfile")
    @Produces(MediaType.APPLICATION_JSON)
    fun getProfile(@HeaderParam("cubeName") cubeName:String, @HeaderParam("commandId") commandId:String, @Context response: HttpServletResponse):String {
        // The commandId header is parsed with toLong, so a non-numeric value throws
        // NumberFormatException before anything is written. The profile goes straight to the
        // response stream, and the method itself returns an empty string.
        currentServer.olapProfile.writeProfile(cubeName, commandId.toLong(), response.outputStream)
        return ""
    }

    @POST
    @RequestParameters
    @Path("/getProfileCommand")
    @Produces(MediaType.APPLICATION_JSON)
    fun getProfileCommand(@HeaderParam("cubeName") cubeName:String, @HeaderParam("commandId") commandId:String, @Context response: HttpServletResponse):String {
        // A blank commandId fails here with IllegalArgumentException rather than inside toLong.
        require(commandId.isNotBlank())
        currentServer.olapProfile.writeProfileCommand(cubeName, commandId.toLong(), response.outputStream)
        return ""
    }

    @POST
    @Path("/exportProfile")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun exportProfile(@HeaderParam("cubeName") cubeName:String, @HeaderParam("commandId") commandId:String, @Context response: HttpServletResponse):String {
        // Same pattern as getProfile: the export is written to the response stream and the return
        // value is empty.
        currentServer.olapProfile.exportProfile(cubeName, commandId.toLong(), response.outputStream)
        return ""
    }

    @POST
    @Path("/export")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun query(exportCommandInfo: ExportCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The JSON body arrives as an ExportCommandInfo, which the export executor uses as its
        // command.
        val executor = HttpExportCommandExecutor(req, response, currentServer, exportCommandInfo)
        return executor.execute()
    }

    @POST
    @Path("/import")
    fun import(@HeaderParam("measureSize")  measureSize:Int,
               @HeaderParam("disallowDynamicData")  disallowDynamicData:Boolean,
               @HeaderParam("disallowInvalidData")  disallowInvalidData:Boolean,
               @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        val inputStream = req.inputStream
        // The request body is read as UTF-8. BOMInputStream drops a leading byte order mark so it
        // does not become part of the first header name.
        val reader = BufferedReader(InputStreamReader(BOMInputStream(inputStream), Charsets.UTF_8))
        // The first CSV record supplies the column names, and empty fields are read as null.
        val parser = CSVFormat.DEFAULT.withFirstRecordAsHeader().withNullString("")
            .parse(reader)
        val saveCommandInfo = SaveCommandInfoV2()
        val headerNames = parser.headerNames
        // The first measureSize columns are measures, the rest are dimensions
        headerNames.forEachIndexed { index, name ->
            if (index < measureSize) {
                // With measureSize 2 and headers a,b,c,d, indices 0 and 1 add a and b as measures,
                // while c and d fall to the else branch as dimensions. A measureSize of 0 makes
                // every column a dimension.
                saveCommandInfo.addMeasures(arrayOf(name))
            }
            else {
                saveCommandInfo.addDimensions(arrayOf(name))
            }
        }
        // Both flags come straight from request headers and are stored on the save command before
        // it is wrapped for import.
        saveCommandInfo.disallowDynamicData = disallowDynamicData
        saveCommandInfo.disallowInvalidData = disallowInvalidData
        val importCommandInfo = ImportCommandInfo(saveCommandInfo)
        // The executor receives the parser's record iterator, so data rows are read from the
        // request body as the executor iterates. The header record has already been consumed.
        val executor = HttpImportCommandExecutor(req, response, currentServer, importCommandInfo, parser.iterator())
        return executor.execute()
    }


    @POST
    @Path("/getExecutingCommands")
    @Produces(MediaType.APPLICATION_JSON)
    fun getExecutingCommands(@Context req: HttpServletRequest): String {
        // cubeName is optional. When it is null or empty the full list is returned; otherwise only
        // items whose cubeName matches are kept.
        val cubeName = req.getHeader("cubeName")
        val result = mutableListOf<CommandExecutorItem>()
        for (executor in currentServer.commandExecuteContainer.currentExecutors) {
            val item = createCommandExecutorItem(executor)
            result.add(item)
        }
        // Items are ordered by largest executeTime first. The later filter keeps that order.
        result.sortByDescending { x -> x.executeTime }

        return if (cubeName.isNullOrEmpty()) JsonHelper.mapper.writeValueAsString(result)
        else JsonHelper.mapper.writeValueAsString(result.filter { x -> x.cubeName == cubeName })
    }

    @POST
    @Path("/getExecutingCommandState")
    @Produces(MediaType.APPLICATION_JSON)
    fun getExecutingCommandState(@Context req: HttpServletRequest): String {
        return getExecutingCommandState(req.getHeader("commandId").toLong())
    }

    /**
     * Scans currentExecutors by index and stops at the first executor with the given id. When none
     * matches, for example after the command has finished, the result is an empty string rather
     * than JSON.
     */
    private fun getExecutingCommandState(commandId:Long):String {
        val executors = currentServer.commandExecuteContainer.currentExecutors
        val size = executors.size
        var targetState: CommandExecutorItem? = null
        for (index in 0 until size) {
            val executor = executors[index]
            if (executor.commandId == commandId) {
                targetState = createCommandExecutorItem(executor)
                break
            }
        }
        return if (targetState == null) "" else  JsonHelper.mapper.writeValueAsString(targetState)
    }


    /**
     * Before the executor's session has a context, the state is reported as the begin caption and
     * the time as executor.executeTime times 1000000, so 3 is reported as 3000000. Once a context
     * exists, its own state caption and executeTime() are used.
     */
    private fun createCommandExecutorItem(executor: HttpCommandExecutor):CommandExecutorItem {
        val context = executor.session.context
        return if (context == null) {
            CommandExecutorItem(executor.commandId, executor.cubeName, executor.commandStr, CommandExecuteState.begin.getCaption(), executor.executeTime * 1000000)
        } else {
            CommandExecutorItem(executor.commandId, executor.cubeName, executor.commandStr, context.state.getCaption(), context.executeTime())
        }
    }

    @POST
    @Path("/cancelExecuting")
    fun cancelExecutingCommands(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return HttpCancelCommandExecutor(req, response, currentServer).execute()
    }

    @POST
    @Path("/getAutoBackup")
    fun getAutoBackup(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // Returns the server's current auto-backup interval as text. No executor is involved.
        return currentServer.getCurrentInterval().toString()
    }

    @POST
    @Path("/refreshAutoBackup")
    fun refreshAutoBackup(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return HttpAutoBackupCommandExecutor(req, response, currentServer).execute()
    }

    @POST
    @Path("/closeAutoBackup")
    fun closeAutoBackup(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return HttpCloseBackupCommandExecutor(req, response, currentServer).execute()
    }

    @POST
    @Path("/getBenchmarkState")
    @Produces(MediaType.APPLICATION_JSON)
    fun getBenchmarkState(@Context req: HttpServletRequest): String {
        // A positive runningBenchmark id is looked up like any executing command, which may yield
        // "". Otherwise a placeholder item carrying that id, empty strings and time 0 is
        // serialized.
        val commandId = HttpBenchmarkCommandExecutor.runningBenchmark
        return if (commandId > 0) getExecutingCommandState(commandId)
        else  JsonHelper.mapper.writeValueAsString(CommandExecutorItem(commandId, "", "", "", 0));
    }

    @POST
    @Path("/getBenchmarkData")
    fun getBenchmarkData(@Context response: HttpServletResponse): String {
        // The file is rootPath/olaplogs/profile/benchmark.profile. When it is missing, nothing is
        // written. Each line is written as UTF-8 bytes without the terminator that readLine
        // strips, so consecutive lines arrive joined.
        val benchmarkFile = Paths.get(currentServer.rootPath, "olaplogs", "profile", "benchmark.profile").toFile()
        if (benchmarkFile.exists()){
            val reader = BufferedReader(FileReader(benchmarkFile))
            reader.use {
                var lineStr = it.readLine()
                val out = response.outputStream
                while (lineStr != null){
                    out.write(lineStr.toByteArray(Charsets.UTF_8))
                    lineStr = it.readLine()
                }
            }
        }
        return ""
    }

    @POST
    @Path("/runBenchmarkTask")
    fun runBenchmarkTask(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // A new benchmark starts only while runningBenchmark is negative. Any other value,
        // including 0, returns an empty string without starting anything.
        if (HttpBenchmarkCommandExecutor.runningBenchmark < 0)
            return HttpBenchmarkCommandExecutor(req, response, currentServer).execute()
        else
            return ""
    }

    @POST
    @Path("/upgradeServer")
    fun updateServer(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return HttpUpgradeServerCommandExecutor(req, response, currentServer).execute()
    }

    @POST
    @Path("/switchVersion")
    fun switchVersion(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return HttpSwitchServerCommandExecutor(req, response, currentServer).execute()
    }

    @POST
    @Path("/deleteVersion")
    fun deleteVersion(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return HttpDeleteVersionCommandExecutor(req, response, currentServer).execute()
    }

    @POST
    @Path("/getVersionList")
    fun getVersionList(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        val maps = HashMap<String,String>()
        // When Version.currentVersion is null, the map gets no currentVersion key. The loop below
        // then adds no other versions either, because its condition needs a non-null current
        // version.
        val currentVersion = Version.currentVersion?.toString()
        if (currentVersion != null)
            maps.put("currentVersion", currentVersion)
        val files = File(currentServer.rootPath).listFiles()
        val versions = ArrayList<Version>()
        // Other versions are sibling directories named like a version number
        files?.forEach{  if (it.isDirectory){
            // "2.1.5" and "1.2.3.beta" match, since \w also accepts letters. "2.1" does not match,
            // because at least one further dotted segment is required.
            val regex = Regex("""^\d+\.\d+(\.\w+)+""")
            // The directory named exactly as the running version is skipped, so it appears only
            // under currentVersion.
            if (regex.matches(it.name) && currentVersion != null && currentVersion != it.name)
                versions.add(Version.createVersion((it.name)))
        }}
        // Ordering follows Version's own comparison, highest first, before the list is mapped to
        // stringValue.
        versions.sortDescending()
        val list = versions.map { x -> x.stringValue}
        if (!list.isEmpty())
            // Other versions are joined with tab characters. The otherVersions key is left out
            // entirely when the list is empty.
            maps.put("otherVersions", list.joinToString("\t"))
        return JsonHelper.mapper.writeValueAsString(maps)
    }

    @POST
    @Path("/switchToMaster")
    fun switchToMaster(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return HttpSwitchMasterCommandExecutor(req, response, currentServer).execute()
    }

    @POST
    @Path("/getFunctionDefines")
    @Produces(MediaType.APPLICATION_JSON)
    fun getFunctions(@Context req: HttpServletRequest, @Context response: HttpServletResponse): Iterable<FunctionDefine> {
        return currentServer.olapServer.functionDefines
    }

    @POST
    @Path("/getFunctionInfo")
    @Produces(MediaType.APPLICATION_JSON)
    fun getFunctionInfo(name:String, @Context req: HttpServletRequest, @Context response: HttpServletResponse): FunctionInfo {
        return currentServer.olapServer.getFunctionInfo(name)
    }

    @POST
    @Path("/getReplicationStatus")
    @Produces(MediaType.APPLICATION_JSON)
    fun getReplicationStatus(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The nodes key is added only when replicationDisplayInfo has a slaveNum entry. Its second
        // component is cast to ArrayList<String>, and the status is always included.
        val status = currentServer.olapServer.replicationStatus.toString()
        val result = HashMap<String,Any>()
        val slaveNum = currentServer.olapServer.replicationDisplayInfo["slaveNum"]
        if(slaveNum != null) {
            val nodes = ArrayList<String>()
            @Suppress("UNCHECKED_CAST")
            val slaveNodes = slaveNum.second as ArrayList<String>
            if(slaveNodes.size > 0) {
                // Each entry holds the node address after '>'
                for (nodeAddrStr in slaveNodes) {
                    // Keeps the trimmed text between the first and second '>'. For example, "label
                    // > value" gives "value" and "a>b>c" gives "b". An entry with no '>' has no
                    // index 1 and throws.
                    val nodeAddr = nodeAddrStr.split(">")[1].trim()
                    nodes.add(nodeAddr)
                }
            }
            result["nodes"] = nodes
        }
        result["status"] = status
        return JsonHelper.mapper.writeValueAsString(result)
    }

    @POST
    @Path("/getReplicationDisplayInfo")
    @Produces(MediaType.TEXT_PLAIN)
    fun getReplicationDisplayInfo(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        val info =  currentServer.olapServer.replicationDisplayInfo
        // An empty info map is answered with an empty string instead of "{}".
        return if(info.size == 0) "" else JsonHelper.mapper.writeValueAsString(info)
    }

    @POST
    @Path("/commitHealthReport")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun commitHealthReport(healthReport:HealthReport, @HeaderParam(HttpHeaders.AUTHORIZATION) authorization: String): String {
        // The Authorization header is used to log in with the "autoProxy" role. The finally block
        // logs out whether commit succeeds or throws. If loginByRole itself throws, no logout is
        // attempted.
        val currentUser = securityManager.loginByRole(authorization, "autoProxy")
        try {
            currentServer.olapServer.healthReports.commit(healthReport)
            return "true"
        } finally {
            currentUser.logout()
        }
    }

    @POST
    @Path("/solveAccessStrategyById")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun solveAccessStrategy(@HeaderParam("reportId") reportId: String,
                            @HeaderParam("cubeName") cubeName: String?,
                            @HeaderParam(HttpHeaders.AUTHORIZATION) authorization: String): String {
        val currentUser = securityManager.loginByRole(authorization, "autoProxy")
        try {
            // An empty cubeName header becomes null. A missing header also arrives as null because
            // the parameter is nullable, so both reach solveById the same way.
            currentServer.olapServer.healthReports.solveById(reportId, if (cubeName == "") null else cubeName)
            return "true"
        } finally {
            currentUser.logout()
        }
    }

    /**
     * Shares its Kotlin name with the by-id overload; the two are told apart by their parameter
     * lists and by their distinct paths. It uses the same autoProxy login and finally logout.
     */
    @POST
    @Path("/solveAccessStrategyByTag")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun solveAccessStrategy(@HeaderParam("tag") tag: String,
                            @HeaderParam(HttpHeaders.AUTHORIZATION) authorization: String): String {
        val currentUser = securityManager.loginByRole(authorization, "autoProxy")
        try {
            currentServer.olapServer.healthReports.solveByTag(tag)
            return "true"
        } finally {
            currentUser.logout()
        }
    }
}
