/*
 * Installs a new server version uploaded as a zip in the request body. The archive is unpacked
 * into a temporary folder under the root path. checkZipStruct then reads the version name from
 * bin/version and confirms the expected folders. Next, bin is moved inside that version folder,
 * and the folder is moved into the root path. The temporary folder is deleted whether the install
 * succeeds or fails.
 */
package kd.bos.olap.server.executor

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.nio.file.Paths

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.ZipTool

class HttpUpgradeServerCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer) :
    HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String
        get() = "{\"type\":\"upgradeServer.v1\"}"

    override val action: String
        get() = "olap:upgradeServer"

    override fun executeCore(): String {
        val tmpDir = Paths.get(currentServer.rootPath, "tmpUpgradeServer").toString()
        val file = File(tmpDir)
        try {
            val inputStream = BufferedInputStream(request.inputStream)
            ZipTool.unzip(inputStream, tmpDir)
            // If unzipping produced no temporary folder, the upload is rejected.
            if (!file.exists()) {
                throw Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_1)
            }
            val versionDirName = checkZipStruct(file)
            val versionDir = File(Paths.get(currentServer.rootPath, versionDirName).toString())
            // The version folder is installed inside the root path, never above or onto it.
            val rootPath = Paths.get(currentServer.rootPath).toAbsolutePath().normalize()
            val versionPath = versionDir.toPath().toAbsolutePath().normalize()
            if (!versionPath.startsWith(rootPath) || versionPath == rootPath) {
                throw Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_4, versionDirName)
            }
            // An existing version is never overwritten, so uploading the same version twice fails
            // here.
            if (versionDir.exists()) {
                throw Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_5, versionDirName)
            }
            val tmpBin = File(Paths.get(tmpDir, "bin").toString())
            val tmpVersionDir = File(Paths.get(tmpDir, versionDirName).toString())
            try {
                // The order matters: bin is first placed inside the temporary version folder, so
                // the second move carries both into the root path at once.
                FileTool.moveDir(tmpBin, File(tmpVersionDir, "bin"), mutableSetOf())
                FileTool.moveDir(tmpVersionDir, versionDir, mutableSetOf())
            } catch (ex: Exception) {
                // remove a partially moved version directory
                if (versionDir.exists()) {
                    FileTool.deleteDir(versionDir)
                }
                throw ex
            }
        } finally {
            // This runs even after an error, so a failed upload does not leave the temporary
            // folder behind.
            if (file.exists()) {
                FileTool.deleteDir(file)
            }
        }
        return "true"
    }

    /**
     * Checks that the unpacked archive has conf, bin and bin/version, and that a folder named by
     * the first line of bin/version exists beside them, then returns that name. For example, a
     * bin/version whose first line is 2.1 requires a folder 2.1 in the archive.
     */
    private fun checkZipStruct(dir: File): String {
        val confFile = File(Paths.get(dir.path, "conf").toString())
        if (!confFile.exists()) {
            throw Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_2)
        }
        val binFile = File(Paths.get(dir.path, "bin").toString())
        if (!binFile.exists()) {
            throw Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_2)
        }
        val versionFile = File(binFile, "version")
        if (!versionFile.exists()) {
            throw Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_3, "bin/version")
        }
        val versionStr = BufferedReader(FileReader(versionFile)).use { reader ->
            reader.readLine()
        }
        val versionDir = File(Paths.get(dir.path, versionStr).toString())
        if (!versionDir.exists()) {
            throw Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_4, versionStr)
        }
        return versionStr
    }
}
