/*
 * Runs a cube backup and delivers the archive to the place named by the command's target. A
 * DirectFile target streams the archive straight into the HTTP response as an attachment. An
 * SMBBackupFile target has the archive written to a local temporary file first, then copied to the
 * share. Both name the archive after the session's cube and the current time.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jcifs.smb.SmbFileOutputStream

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.schedule.DirectFile
import kd.bos.olap.schedule.SMBBackupFile
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.server.OlapSession

class HttpBackupCommandExecutor(request: HttpServletRequest, response: HttpServletResponse,
                                currentServer: HttpOlapServer, override val command: BackupCommandInfo) :
        HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() {
        return command.toString()
    }

    override val action: String get() {
        return "cube:backup"
    }

    override val cmdName: String? get() {
        return "HttpBackupCommandExecutor"
    }

    override fun executeCore(): String {
        val target = command.target
        when (target) {
            is DirectFile -> {
                response.setHeader("Content-Disposition", "attachment;filename=" + getFileName(session))
                server.backup(command, session, response.outputStream)
            }
            is SMBBackupFile -> {
                val path = "smb://${target.userName}:${target.password}@${target.url}"
                val fileName = getFileName(session)
                val smbFile = jcifs.smb.SmbFile("$path/$fileName")
                //文件原本不存在时新建，出错后删除新建的文件
                var isDelWhenError = false
                if (!smbFile.exists()) {
                    smbFile.createNewFile()
                    isDelWhenError = true
                }

                // The temp file is removed in the finally block whether the upload succeeds or
                // fails.
                val tempFile = File.createTempFile(this.javaClass.simpleName, ".tmp")
                try {
                    //先把归档文件保存本机临时文件，然后上传
                    FileOutputStream(tempFile).use { fos ->
                        server.backup(command, session, fos)
                    }
                    FileInputStream(tempFile).use { input ->
                        SmbFileOutputStream(smbFile).use { output ->
                            val buff = ByteArray(4096)
                            var len = input.read(buff)
                            // read returns -1 at end of input, which ends the copy; each pass
                            // writes only the len bytes actually read into the 4096-byte buffer.
                            while (len >= 0) {
                                output.write(buff, 0, len)
                                len = input.read(buff)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A file that already existed on the share is left in place on failure, and
                    // the exception is rethrown either way.
                    if (isDelWhenError)
                        smbFile.delete()
                    throw e
                } finally {
                    tempFile.delete()
                }

            }
        }
        // A target that is neither DirectFile nor SMBBackupFile matches no branch, so nothing is
        // written but "true" is still returned.
        return "true"
    }

    private fun getFileName(session: OlapSession): String {
        // For cube "sales" this gives "sales-", then 14 digits of local time, then ".backup";
        // SimpleDateFormat is not thread-safe, so one is made per call.
        val format = SimpleDateFormat("yyyyMMddHHmmss")
        return session.cubeName + "-" + format.format(Date()) + ".backup"
    }
}
