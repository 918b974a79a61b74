/*
 * Streams a zip of the requested files into the HTTP response. An empty list is rejected first.
 * Then an attachment header is set, and the list and the response stream are passed to a
 * FileDownloader built from the server's root and database paths.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.FileDownloader
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.Res

class HttpDownloadCommandExecutor(private val fileList: List<String>, request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer) : HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() {
        return """{"type":"download.v1"}"""
    }

    override val action: String get() {
        return "olap:download"
    }

    override val cmdName: String? get() {
        return "HttpDownloadCommandExecutor"
    }

    override fun executeCore(): String {
        if (fileList.isEmpty()) {
            throw RuntimeException(Res.HttpDownloadCommandExecutorException_1)
        }
        // Only the first entry names the archive. For example, "data/cube1" gives an archive named
        // cube1_yyyy-MM-dd.zip, stamped with the current date.
        val fileName = File(fileList[0]).name
        val downloaderZipName = "" + fileName + '_' + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".zip"
        // The header is set before downloadFiles writes, because headers can no longer change once
        // the response body has been committed.
        response.setHeader("Content-Disposition", "attachment;filename=" + downloaderZipName)
        val downloader = FileDownloader.createFileDownloader(currentServer.rootPath, currentServer.databasePath)
        downloader.downloadFiles(fileList, response.outputStream)
        return "true"
    }

}
