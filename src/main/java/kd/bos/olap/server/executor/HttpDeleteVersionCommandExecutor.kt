package kd.bos.olap.server.executor

import java.io.File
import java.nio.file.Paths

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.Res

class HttpDeleteVersionCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer) : HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() {
        return """{"type":"deleteVersion.v1"}"""
    }

    override val action: String get() {
        return "olap:deleteVersion"
    }

    override fun executeCore(): String {
        val rootPath = currentServer.rootPath
        val versionKey = request.getHeader("versionKey") ?: ""
        // Both paths are made absolute and normalized before comparing, so a versionKey containing
        // ".." that climbs above rootPath fails the startsWith check, and one naming rootPath
        // itself (empty or ".") fails the inequality.
        val basePath = Paths.get(rootPath).toAbsolutePath().normalize()
        val resolvedPath = Paths.get(rootPath, versionKey).toAbsolutePath().normalize()
        require(resolvedPath.startsWith(basePath) && resolvedPath != basePath) { "Invalid versionKey: $versionKey" }
        val versionPath = resolvedPath.toString()
        File(versionPath).let {
            // A missing version directory is an error rather than being treated as already
            // deleted.
            if (!it.exists()) {
                throw Res.getRuntimeException(Res.HttpDeleteVersionCommandExecutorException_1, it.name)
            }
            FileTool.deleteDir(it)
        }
        return "true"
    }
}
