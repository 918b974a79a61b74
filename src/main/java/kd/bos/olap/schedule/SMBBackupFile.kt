/*
 * Holds the path, user name and password for a share-based backup target, each mapped to a JSON
 * property of the same name, and masks the password in toString.
 */
package kd.bos.olap.schedule

import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.backup.BackupFile

/**
 * Credentials for a network share.
 */
class SMBBackupFile : BackupFile() {
    /**
     * SMB路径
     */
    @field:JsonProperty("url")
    var url: String? = null

    /**
     * 用户名
     */
    @field:JsonProperty("userName")
    var userName: String? = null

    /**
     * 密码
     */
    @field:JsonProperty("password")
    var password: String? = null

    override fun toString(): String {
        return "url:$url, userName:$userName, password: ***"
    }
}
