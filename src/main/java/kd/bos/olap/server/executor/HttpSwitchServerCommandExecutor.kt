/*
 * Runs the upgrade.sh script from the server root's bin folder, passing the versionKey request
 * header as its argument. The script is made executable first, and a present header must resolve
 * to a direct child of the root path or the call fails before the script starts.
 */
package kd.bos.olap.server.executor

import java.nio.file.Paths

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer

class HttpSwitchServerCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer) :
    HttpCommandExecutor(request, response, currentServer){
    override val commandStr: String
        get() = "{\"type\":\"switchServer.v1\"}"

    override val action: String
        get() = "olap:switchServer"

    override fun executeCore(): String {
        val rootPath = currentServer.rootPath
        val binPath = Paths.get(rootPath, "bin").toString()
        val shellPath = Paths.get(binPath, "upgrade.sh").toString()
        // make the upgrade script executable before running it
        ProcessBuilder("/bin/chmod", "755", shellPath).start().waitFor()
        val headerValue =request.getHeader("versionKey")
        if (headerValue != null) {
            val basePath = Paths.get(rootPath).toAbsolutePath().normalize()
            val targetPath = basePath.resolve(headerValue).normalize()
            // With root /opt/olap, a key of v2 resolves to /opt/olap/v2 and passes, while ../v2 or
            // a/b has another parent and is rejected.
            if (targetPath.parent != basePath) {
                throw IllegalArgumentException("Invalid versionKey: $headerValue")
            }
        }
        Runtime.getRuntime().exec(arrayOf<String>("sh", shellPath,headerValue))
        return "true"
    }
}
