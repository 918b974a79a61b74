/*
 * Opens signed POST connections to another server's services. It uses them either to push a cube
 * backup for recovery or to ask whether a cube exists there. createConnection sets the headers
 * that both calls share. Each call then adds its own content type, sends or reads, and disconnects
 * when done.
 */
package kd.bos.olap.tools

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kd.bos.olap.schedule.DirectFile
import kd.bos.olapServer.dataSources.RecoveryCommandInfo

/**
 * Calls to a peer server (a slave), signed in as the autoProxy account.
 */
object HttpTools {
    /**
     * The connection is only opened here, not yet sent, so the caller can still add headers before
     * writing or reading.
     */
    fun createConnection(cubeName: String, url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("cubeName", cubeName)
        conn.setRequestProperty("ClientVersion", "2.1")
        // A slave restores a cube only when the call says so (HttpRecoveryCommandExecutor).
        conn.setRequestProperty("EnableRecovery", "true")
        conn.setRequestProperty("Authorization", OlapSecurityManager.getBasicAuthorizationHeaderValue(
            OlapSecurityManager.AUTOPROXY_ACCOUNT, OlapSecurityManager.AUTOPROXY_PASSWORD))
        return conn
    }

    /**
     * Sends a cube backup file to the node's recovery.v2; a refused recovery throws.
     */
    fun postRecovery(nodeAddr: String, cubeName: String, backupFile: File) {
        val conn = createConnection(cubeName, "http://$nodeAddr/bos-olap-webserver/services/httpolap/recovery.v2")
        conn.setRequestProperty("Content-Type", "application/octet-stream")
        conn.setRequestProperty("command", JsonHelper.mapper.writeValueAsString(RecoveryCommandInfo(cubeName, DirectFile())))
        // The backup file streams straight into the request body. The response is read only after
        // the body is closed.
        conn.outputStream.use { out -> backupFile.inputStream().use { it.copyTo(out) } }
        try {
            // A non-200 answer keeps its text in errorStream, which may be null. In that case the
            // message falls back to the status code.
            val answer = (if (conn.responseCode == HttpURLConnection.HTTP_OK) conn.inputStream else conn.errorStream)?.use { it.reader().readText() }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw Res.getRuntimeException("recovery of %s on %s failed: %s", cubeName, nodeAddr, answer ?: conn.responseCode)
            }
        } finally {
            conn.disconnect()
        }
    }

    fun existCube(nodeAddr: String, cubeName: String): Boolean {
        val conn = createConnection(cubeName, "http://$nodeAddr/bos-olap-webserver/services/dbmanage/dbstructure")
        conn.setRequestProperty("Content-Type", "application/json")
        try {
            // No body is written; reading the input stream sends the request, and an error status
            // makes it throw IOException. A missing cubes field gives false.
            val structure = conn.inputStream.use { JsonHelper.mapper.readTree(it) }
            return structure["cubes"]?.any { it.asText() == cubeName } ?: false
        } finally {
            conn.disconnect()
        }
    }
}
