// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.backup

import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.io.InputStream
import java.io.OutputStream

/**
 * Where a backup goes or a recovery comes from; the concrete targets are subclasses, named by "type"
 * in JSON. Abstract, so that a missing or unknown type is refused rather than read as a bare target.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
abstract class BackupFile {
    open fun inputStream(): InputStream = throw UnsupportedOperationException("${javaClass.simpleName} cannot be read")

    open fun outputStream(): OutputStream = throw UnsupportedOperationException("${javaClass.simpleName} cannot be written")

    override fun toString(): String = javaClass.simpleName
}
