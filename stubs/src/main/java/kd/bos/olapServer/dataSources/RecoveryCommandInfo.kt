// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.backup.BackupFile

/** Creates or replaces cube [cubeName] from a backup read from [source]. */
class RecoveryCommandInfo @JsonCreator constructor(
    @JsonProperty("cubeName") val cubeName: String,
    @JsonProperty("source") val source: BackupFile
) : CommandInfo() {
    override fun toString(): String = "RecoveryCommandInfo(cubeName=$cubeName, source=$source)"
}
