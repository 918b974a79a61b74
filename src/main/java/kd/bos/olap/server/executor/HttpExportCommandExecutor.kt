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
        // The CSV goes straight into the response body, and "true" is returned only after writing
        // completes. Closing the CsvWriter closes the body, so it is closed only after a complete
        // write: a failure is then answered like any command's failure.
        CsvWriter(exportCommandInfo, server, session, response.outputStream).apply { write() }.close()
        return "true"
    }
}
