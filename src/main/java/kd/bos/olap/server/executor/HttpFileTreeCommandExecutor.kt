/*
 * Lists one directory through a FileDownloader and returns its entries as a JSON array of tree
 * nodes. Each node's nodes array is always empty, and lazyLoad comes from the entry. Each entry
 * must have three elements: text, path and lazyLoad. Text and path are JSON-escaped, but lazyLoad
 * is inserted unquoted, so it must already be a JSON literal such as true or false.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.FileDownloader
import kd.bos.olap.server.HttpOlapServer

import org.apache.commons.lang3.StringEscapeUtils

class HttpFileTreeCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer, private val directory: String = "") : HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() {
        return """{"type":"download.v1"}"""
    }

    override val action: String get() {
        return "olap:download"
    }

    override val cmdName: String? get() {
        return "HttpFileTreeCommandExecutor"
    }

    override fun executeCore(): String {
        val downloader = FileDownloader.createFileDownloader(currentServer.rootPath, currentServer.databasePath)
        val result = downloader.getFiles(directory)
        val iterator = result.iterator()
        val sb = StringBuilder()
        sb.append("[")
        // The first node is written without a leading comma and every later one with one, so an
        // empty listing yields "[]".
        if (iterator.hasNext()) {
            val item = iterator.next()
            // require throws IllegalArgumentException for any item that does not have exactly
            // three elements, which aborts the whole listing rather than skipping the entry.
            require(item.size == 3)
            sb.append("{\"text\":\"" + StringEscapeUtils.escapeJson(item[0]) + "\",\"path\":\"" + StringEscapeUtils.escapeJson(item[1]) + "\",\"nodes\":[],\"lazyLoad\":" + item[2] + "}")
        }
        while (iterator.hasNext()) {
            val item = iterator.next()
            require(item.size == 3)
            sb.append(",").append("{\"text\":\"" + StringEscapeUtils.escapeJson(item[0]) + "\",\"path\":\"" + StringEscapeUtils.escapeJson(item[1]) + "\",\"nodes\":[],\"lazyLoad\":" + item[2] + "}")
        }
        sb.append("]")
        return sb.toString()
    }

}
