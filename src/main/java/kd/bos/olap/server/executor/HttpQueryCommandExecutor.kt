/*
 * Runs a select command and streams its result straight into the HTTP response, compressed when
 * the client version and Accept-Encoding header allow it. The chosen encoding goes into the
 * Content-Encoding header before any data is written, and the body stream is wrapped to match. The
 * wrapper is finished afterwards so its trailing data reaches the response. The method returns an
 * empty string because the result has already been written.
 */
package kd.bos.olap.server.executor

import java.io.OutputStream
import java.util.HashSet
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.HttpOlapSession
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.dataSources.SelectCommandInfo

import net.jpountz.lz4.LZ4BlockOutputStream

class HttpQueryCommandExecutor(
    request: HttpServletRequest,
    response: HttpServletResponse,
    currentServer: HttpOlapServer,
    override val command: SelectCommandInfo,
    private val outputStream: OutputStream = response.outputStream
) : HttpCommandExecutor(request, response, currentServer) {
    private var _cmdStr: String? = null
    override val commandStr: String get() = _cmdStr ?: command.toString().also { _cmdStr = it }
    override val action = "cube:query"
    override val cmdName = "HttpQueryCommandExecutor"
    /**
     * Timeout applies only when dynamic calculation is enabled and the query does not exclude
     * dynamic-calc results.
     */
    override val isSupportedTimeout: Boolean
        get() = dynamicCalcEnabled && !command.excludeDynamicCalcResult

    override val isSupportedCancel: Boolean
        get() = true

    companion object {
        private val enableCompressionVersion = Version.createVersion("2.1")
    }

    private fun getOutputStreamZipMode(request: HttpServletRequest): String {
        //低于2.1的客户端（1.0版本除外）不压缩输出
        if ((session.clientVersion < enableCompressionVersion) && (session.clientVersion != HttpOlapSession.oneVersion)) {
            return ""
        }
        // A missing or blank header yields an empty set; otherwise values are split on commas and
        // trimmed, so "gzip, lz4" gives {gzip, lz4}.
        val acceptEncodingSet =
            request.getHeader("Accept-Encoding").let { if (it.isNullOrBlank()) HashSet<String>() else HashSet(it.split(',').map { e -> e.trim() }) }
        // The preference is lz4, then gzip, then deflate, regardless of header order, so "gzip,
        // lz4" picks lz4.
        return if (acceptEncodingSet.contains("lz4")) {
            "lz4"
        } else if (acceptEncodingSet.contains("gzip")) {
            "gzip"
        } else if (acceptEncodingSet.contains("deflate")) {
            "deflate"
        } else {
            ""
        }
    }

    override fun executeCore(): String {
        val outputStreamZipMode = getOutputStreamZipMode(request)
        if (outputStreamZipMode.isNotEmpty()) response.setHeader("Content-Encoding", outputStreamZipMode)
        val stream = when (outputStreamZipMode) {
            "lz4" -> LZ4BlockOutputStream(outputStream)
            "gzip" -> GZIPOutputStream(outputStream)
            "deflate" -> DeflaterOutputStream(outputStream)
            else -> outputStream
        }
        server.queryStream(command, session, stream)
        // finish() writes the compressor's remaining output without closing the underlying
        // response stream; the uncompressed stream needs no extra step.
        when (outputStreamZipMode) {
            "lz4" -> (stream as LZ4BlockOutputStream).finish()
            "gzip" -> (stream as GZIPOutputStream).finish()
            "deflate" -> (stream as DeflaterOutputStream).finish()
        }
        return ""
    }


}
