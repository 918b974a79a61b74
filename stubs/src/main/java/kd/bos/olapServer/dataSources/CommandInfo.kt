// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/** The engine's own JSON: command texts, data files and backup streams. Streams are left open. */
internal val engineJson: ObjectMapper = jacksonObjectMapper()
    .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
    .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
    .disable(JsonParser.Feature.AUTO_CLOSE_SOURCE)

/** A command; in JSON its "type" is the simple class name. toString() is its JSON. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(JsonSubTypes.Type(ComputingCommandInfo::class), JsonSubTypes.Type(MetadataCommandInfo::class),
    JsonSubTypes.Type(SelectCommandInfo::class), JsonSubTypes.Type(FunctionCommandInfo::class))
abstract class CommandInfo {
    override fun toString(): String = engineJson.writeValueAsString(this)
}
