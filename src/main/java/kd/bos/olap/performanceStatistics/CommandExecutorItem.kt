/*
 * An immutable command summary whose constructor parameters carry Jackson names, so the JSON field
 * "id" fills commandId.
 */
package kd.bos.olap.performanceStatistics

import com.fasterxml.jackson.annotation.JsonProperty

class CommandExecutorItem(
        @param:JsonProperty("id") val commandId: Long, @param:JsonProperty("cubeName") val cubeName: String,
        @param:JsonProperty("commandStr") val commandStr: String, @param:JsonProperty("state") val state: String,
        @param:JsonProperty("executeTime") val executeTime: Long)
