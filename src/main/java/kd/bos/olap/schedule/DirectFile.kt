/*
 * Backs up to and restores from a plain local file whose path is held in url, which Jackson skips
 * when serializing; reading fails with IOException if the file is missing, while writing creates
 * the file first.
 */
package kd.bos.olap.schedule

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kd.bos.olapServer.backup.BackupFile

class DirectFile @JsonCreator constructor() : BackupFile() {

    /**
     * 文件path
     */
    @JsonIgnore
    var url: String = ""

    @Throws(IOException::class)
    override fun inputStream(): InputStream {
        val file = File(this.url)
        if (!file.exists()) {
            throw IOException("the file: $url, does not exist!")
        }
        return FileInputStream(file)
    }

    @Throws(IOException::class)
    override fun outputStream(): OutputStream {
        val file = File(this.url)
        if (!file.exists()) {
            file.createNewFile()
        }
        // FileOutputStream truncates any existing content, so each write replaces the previous
        // backup.
        return FileOutputStream(file)
    }
}
