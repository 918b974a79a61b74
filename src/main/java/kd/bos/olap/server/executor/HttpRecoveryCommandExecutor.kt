/*
 * Restores a cube from a backup carried in the request body or, for an SMB source, fetched from a
 * network share. On a master the body is saved to a temporary file and posted to every listed
 * slave. Only after each slave reports the cube present is the same file replayed locally. A slave
 * recovers only when asked through the EnableRecovery header, and a non-replicated server recovers
 * directly. The inputStream field is shared: the helpers reassign and close it, so the order of
 * copy, reopen and close matters.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jcifs.smb.SmbFile
import jcifs.smb.SmbFileInputStream

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.HttpTools
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olap.schedule.DirectFile
import kd.bos.olap.schedule.SMBBackupFile
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.replication.ReplicationStatus

class HttpRecoveryCommandExecutor(
    request: HttpServletRequest,
    response: HttpServletResponse,
    currentServer: HttpOlapServer,
    override val command: RecoveryCommandInfo,
    private var inputStream: InputStream
) : HttpCommandExecutor(request, response, currentServer) {

    override val commandStr: String get() = command.toString()
    override val action = "cube:recovery"
    override val cmdName = "HttpRecoveryCommandExecutor"
    override val isSupportedCancel: Boolean
        get() = true

    override fun executeCore(): String {
        //主节点先把备份恢复到各从节点，再恢复本节点
        val status = server.replicationStatus
        val successNodes : ArrayList<String> = arrayListOf()
        val errorNodes : ArrayList<String> = arrayListOf()
        if(status.name == ReplicationStatus.Master.name){
            // A missing replication entry fails here, before any of the body is read.
            val slaveNum = server.replicationDisplayInfo["slaveNum"]
            require(slaveNum != null){"recovery $cubeName error,slaveNum is null"}
            var tmpFile :File? = null
            try{
                // The second component of this entry is taken as the list of slave descriptions.
                val slaveNodes = slaveNum.second as ArrayList<String>

                //备份先写入本地临时文件
                tmpFile = writeBackupToTmpFile()
                if(slaveNodes.size > 0){
                    slaveNodes.forEach{
                        //格式化后的地址
                        val nodeAddr = it.split(">")[1].trim()
                        HttpTools.postRecovery(nodeAddr,cubeName,tmpFile)
                        // A slave counts as recovered only if the cube exists there after the
                        // post.
                        if (HttpTools.existCube(nodeAddr,cubeName))
                            successNodes.add(nodeAddr)
                        else{
                            errorNodes.add(nodeAddr)
                            // The first failing slave ends the loop, so later slaves are not tried
                            // and local recovery does not run; the message lists the successes and
                            // the failure so far.
                            throw Res.getRuntimeException("recovery $cubeName error,success slave nodes:${JsonHelper.mapper.writeValueAsString(successNodes)}," +
                                    "error slave nodes:${JsonHelper.mapper.writeValueAsString(errorNodes)}")
                        }
                    }
                }
                // Local recovery rereads the saved copy because copying consumed the request body.
                inputStream = FileInputStream(tmpFile)
                executeRecovery()
            }finally {
                // Runs on success and failure alike, closing whichever stream the field currently
                // holds and removing the temporary file.
                inputStream.close()
                tmpFile?.delete()
            }

            return true.toString()

        }else if(status.name == ReplicationStatus.Slave.name && request.getHeader("EnableRecovery") == "true")
            executeRecovery()
        else if(status.name == ReplicationStatus.None.name)
            executeRecovery()
        else
            throw Res.getRuntimeException("not support recovery,current replication status is ${status.name}")

        return true.toString()
    }

    /**
     * Copies the rest of the request body to a temporary ".backup" file in 4096-byte chunks until
     * read returns -1.
     */
    private fun writeBackupToTmpFile() : File{
        lateinit var tmpFile:File
        var outputStream : FileOutputStream? = null
        try{
            tmpFile = File.createTempFile("${this.javaClass.simpleName}-recovery-${System.currentTimeMillis()}",".backup")
            outputStream = FileOutputStream(tmpFile)
            val buf = ByteArray(4096)
            var ret = inputStream.read(buf)
            while(ret >= 0){
                outputStream.write(buf, 0, ret)
                ret = inputStream.read(buf)
            }
        }finally {
            outputStream?.flush()
            outputStream?.close()
        }
        return tmpFile
    }

    /**
     * A DirectFile source recovers from the current stream. An SMB source is first copied locally,
     * the current stream is closed and replaced with one over that copy, and both are released
     * afterwards. Other source types do nothing.
     */
    private fun executeRecovery(){
        val source = command.source
        if (source is DirectFile) {
            server.recovery(command, session, inputStream)
        } else if (source is SMBBackupFile) {
            var localFile: File? = null
            try {
                localFile = copyToLocalFile(source)
                inputStream.close()
                inputStream = FileInputStream(localFile)
                server.recovery(command, session, inputStream)
            } finally {
                inputStream.close()
                localFile?.delete()
            }
        }
    }

    private fun copyToLocalFile(source: SMBBackupFile): File {
        // The user name and password from the source are embedded in the smb URL.
        val url = "smb://${source.userName}:${source.password}@${source.url}"
        val smbFile = SmbFile(url)
        if (!smbFile.exists())
            // A missing remote file fails before any local temp file is created.
            throw Res.getIOException(Res.httpRecoveryCommandExecutorException_1, source.url)
        var smbInputStream: InputStream? = null
        var localOutputStream: OutputStream? = null
        lateinit var localFile: File
        try {
            smbInputStream = SmbFileInputStream(smbFile)
            localFile = File.createTempFile(this::class.java.simpleName, ".tmp")
            localOutputStream = FileOutputStream(localFile)
            val buf = ByteArray(4096)
            var ret = smbInputStream.read(buf)
            while (ret >= 0) {
                localOutputStream.write(buf, 0, ret)
                ret = smbInputStream.read(buf)
            }

        } finally {
            smbInputStream?.close()
            localOutputStream?.close()
        }
        return localFile
    }

}
