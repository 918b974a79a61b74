/*
 * Exposes the OLAP server over HTTP as POST endpoints under `/httpolap`. Most endpoints build a
 * command executor for the request from the servlet request, the response, the shared
 * `HttpOlapServer` and, where present, a command decoded from the body, then return the result of
 * `execute()`. Batch requests fan out to the computing and metadata handlers in order. The two
 * recovery endpoints differ in how the data arrives: the first takes a multipart upload, the
 * second takes the raw body plus a JSON command in a header. Backup history and rule listings are
 * read straight from the server.
 */
package kd.bos.olap.server

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import kd.bos.olap.schedule.AutoBackupRule
import kd.bos.olap.schedule.AutoBackupRuleFileContainer
import kd.bos.olap.server.executor.HttpAddJobCommandExecutor
import kd.bos.olap.server.executor.HttpBackupCommandExecutor
import kd.bos.olap.server.executor.HttpBackupOlapCommandExecutor
import kd.bos.olap.server.executor.HttpComputingCommandExecutor
import kd.bos.olap.server.executor.HttpDeleteJobCommandExecutor
import kd.bos.olap.server.executor.HttpFunctionCommandExecutor
import kd.bos.olap.server.executor.HttpIsReadyCommandExecutor
import kd.bos.olap.server.executor.HttpMetaCommandExecutor
import kd.bos.olap.server.executor.HttpQueryCommandExecutor
import kd.bos.olap.server.executor.HttpRecoveryCommandExecutor
import kd.bos.olap.server.executor.HttpRecoveryOlapCommandExecutor
import kd.bos.olap.server.executor.HttpWriteCommandExecutor
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olap.schedule.DirectFile
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.BatchCommandInfo
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import org.apache.commons.fileupload.disk.DiskFileItemFactory
import org.apache.commons.fileupload.servlet.ServletFileUpload

/**
 * The only field is the server passed in at construction, and every endpoint shares it.
 */
@Path("/httpolap")
class CoreService(private val currentServer: HttpOlapServer) {

    @POST
    @Path("/query")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun query(
        selectCommandInfo: SelectCommandInfo,
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        // The JSON body has already been mapped into `SelectCommandInfo` before this runs, and the
        // executor writes the result it returns as plain text.
        val executor = HttpQueryCommandExecutor(req, response, currentServer, selectCommandInfo)
        return executor.execute()
    }

    @POST
    @Path("/function")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun function(
        functionCommandInfo: FunctionCommandInfo,
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        val executor =
            HttpFunctionCommandExecutor(req, response, currentServer, functionCommandInfo)
        return executor.execute()
    }

    @POST
    @Path("/computing")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun computing(
        commandInfo: ComputingCommandInfo,
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        val executor =
            HttpComputingCommandExecutor(req, response, currentServer, commandInfo)
        return executor.execute()
    }

    @POST
    @Path("/batch")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun batch(
        commandInfo: BatchCommandInfo,
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        // Levels run in list order, and commands within a level run one after another on the same
        // request and response. The result strings of the individual calls are discarded.
        for (level in commandInfo.levels) {
            for (cmd in level.commands) {
                if (cmd is ComputingCommandInfo) {
                    computing(cmd, req, response)
                } else if (cmd is MetadataCommandInfo) {
                    updateMetadata(cmd, req, response)
                } else {
                    // Commands before an unsupported one have already run by this point, and
                    // nothing here undoes them.
                    throw Res.getRuntimeException("Unsupported commandInfo : $cmd")
                }
            }
        }
        // This is reached only when every command finished without throwing.
        return "true"
    }

    /**
     * 写入数据
     */
    @POST
    @Path("/write")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun write(
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        // There is no body parameter, so the executor reads the data to write from the request
        // itself.
        val executor =
            HttpWriteCommandExecutor(req, response, currentServer)
        return executor.execute()
    }

    @POST
    @Path("/updateMetadata")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun updateMetadata(
        metadataCommand: MetadataCommandInfo,
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        // The cube name `olapTestCube` turns the call into a readiness check instead of a metadata
        // update, also when it arrives through `batch`.
        if ("olapTestCube" == metadataCommand.name) {
            return HttpIsReadyCommandExecutor(req, response, currentServer).execute()
        }
        val executor = HttpMetaCommandExecutor(req, response, currentServer, metadataCommand)
        return executor.execute()
    }

    @POST
    @Path("/backup")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun backup(
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        // The first version ignores any body and always uses a default `DirectFile`, while
        // `backupV2` takes the backup command from the JSON body.
        val command = BackupCommandInfo(DirectFile())
        val executor =
            HttpBackupCommandExecutor(req, response, currentServer, command)
        return executor.execute()
    }

    @POST
    @Path("/backup.v2")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun backupV2(
        commandInfo: BackupCommandInfo,
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        val executor =
            HttpBackupCommandExecutor(req, response, currentServer, commandInfo)
        return executor.execute()
    }


    /**
     * 备份olap
     */
    @POST
    @Path("/backupOlap")
    @Produces(MediaType.TEXT_PLAIN)
    fun backupOlap(
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        // The executor gets no decoded command, so any parameters come from the request itself.
        val executor =
            HttpBackupOlapCommandExecutor(req, response, currentServer)
        return executor.execute()
    }


    @POST
    @Path("/recovery")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun recovery(
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        val factory = DiskFileItemFactory()
        val upload = ServletFileUpload(factory)
        // Parsing the multipart form may spool large parts to temporary files.
        val param = upload.parseRequest(req)
        // At least two parts are required, otherwise this throws `IllegalArgumentException`. The
        // second part (index 1) carries the backup data and the first is not used.
        require(param.size > 1)
        val inputStream = param[1].inputStream
        // The declared non-null type makes a missing `cubeName` header fail here with a
        // `NullPointerException`.
        val cubeName: String = req.getHeader("cubeName")
        val command = RecoveryCommandInfo(cubeName, DirectFile())
        val executor =
            HttpRecoveryCommandExecutor(req, response, currentServer, command, inputStream)
        // Whether execution succeeds or throws, the stream is closed and every uploaded part is
        // deleted.
        try {
            return executor.execute()
        } finally {
            // The parts may be spooled to temporary files.
            inputStream.close()
            param.forEach { it.delete() }
        }
    }

    @POST
    @Path("/recovery.v2")
    fun recoveryV2(
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        // The command travels as JSON in the `command` header because the body is the raw backup
        // stream passed to the executor.
        val json = req.getHeader("command")
        val command = JsonHelper.mapper.readValue(json, RecoveryCommandInfo::class.java)
        val inputStream = req.inputStream
        val executor =
            HttpRecoveryCommandExecutor(req, response, currentServer, command, inputStream)
        return executor.execute()
    }

    /**
     * 恢复olap
     */
    @POST
    @Path("/recoveryOlap")
    @Produces(MediaType.TEXT_PLAIN)
    fun recoveryOlap(
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        val executor =
            HttpRecoveryOlapCommandExecutor(req, response, currentServer)
        return executor.execute()
    }



    /**
     * 获取当前的备份列表
     */
    @POST
    @Path("/getBackupHistory")
    @Produces(MediaType.APPLICATION_JSON)
    fun getBackupHistory(
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): Array<String> {
        // The server's backup records are returned as an array, which is written out as JSON.
        return currentServer.olapServer.getBackupRecords().toTypedArray()
    }

    /**
     * 网页端添加自动备份rule
     */
    @POST
    @Path("/addAutoBackupRule")
    @Produces(MediaType.TEXT_PLAIN)
    fun addAutoBackupRule(
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        // The rule to add is taken from the request by the executor, not from a decoded body.
        val executor =
            HttpAddJobCommandExecutor(req, response, currentServer)
        return executor.execute()
    }

    /**
     * 获取自动备份列表
     */
    @POST
    @Path("/getAutoBackupRuleList")
    @Produces(MediaType.APPLICATION_JSON)
    fun getAutoBackupRuleList(
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): Array<AutoBackupRule> {
        // When the server has no rule container, this returns an empty array instead of failing.
        val ruleContainer: AutoBackupRuleFileContainer? = currentServer.ruleFileContainer
        return ruleContainer?.getAutoBackupRuleList()?.toTypedArray() ?: emptyArray<AutoBackupRule>()
    }

    /**
     * 网页端删除rule
     */
    @POST
    @Path("/deleteAutoBackupRule")
    @Produces(MediaType.TEXT_PLAIN)
    fun deleteAutoBackupRule(
        @Context req: HttpServletRequest,
        @Context response: HttpServletResponse
    ): String {
        // The executor finds which rule to delete from the request.
        val executor =
            HttpDeleteJobCommandExecutor(req, response, currentServer)
        return executor.execute()
    }
}
