// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.backup.BackupFile

/** Backs up the session's cube to [target]. */
class BackupCommandInfo @JsonCreator constructor(@JsonProperty("target") val target: BackupFile) : CommandInfo() {
    override fun toString(): String = "BackupCommandInfo(target=$target)"
}
