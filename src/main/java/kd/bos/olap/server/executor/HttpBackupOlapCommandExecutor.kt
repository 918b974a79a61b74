/*
 * Starts a backup of the whole OLAP server of the kind named by the backupType request header, and
 * reports itself as cancellable. A missing header becomes an empty string, which executeCore
 * rejects with a runtime exception before any backup starts. A non-empty name that BackupType does
 * not define makes valueOf throw.
 */
package kd.bos.olap.server.executor

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.Res
import kd.bos.olapServer.replication.BackupType

class HttpBackupOlapCommandExecutor(request: HttpServletRequest, response: HttpServletResponse,
                                    currentServer: HttpOlapServer) :
        HttpCommandExecutor(request, response, currentServer) {

    private val backupType = request.getHeader("backupType")?:""

    override val commandStr: String get() {
        return "{\"type\":\"backupOlap.v1\",\"backuptype\":\""+backupType+"\"}"
    }

    override val action: String get() {
        return "olap:backup"
    }

    override val isSupportedCancel: Boolean get() {
        return true
    }

    override fun executeCore(): String {
        if(backupType.isEmpty()){
            throw Res.getRuntimeException("请选择对应备份类型!!!")
        }else{
            currentServer.olapServer.backupOlap(BackupType.valueOf(backupType))
        }
        return "true"
    }
}
