package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.csv.CsvWriter
import kd.bos.olapServer.dataSources.ExportCommandInfo

class HttpExportCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer, private val exportCommandInfo: ExportCommandInfo) : HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() {
        return exportCommandInfo.toString()
    }

    override val action: String get() {
        return "cube:query"
    }

    override val cmdName: String? get() {
        return "HttpExportCommandExecutor"
    }

    override fun executeCore(): String {
        // use closes the CsvWriter even when write throws. The CSV goes straight into the response
        // body, and "true" is returned only after writing completes.
        CsvWriter(exportCommandInfo, server, session, response.outputStream).use { it.write() }
        return "true"
    }
}
