// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.backup.sequenceLog

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.nio.ByteBuffer
import kd.bos.olapServer.dataSources.CommandInfo

/**
 * A message for a sequence log: the command (its JSON, or a text) as [cmdData], and as [logData]
 * the other data when set, else the command. The `id` arguments are the caller's message id; the
 * record's id is the one given to `SeqLogWriter.write`.
 */
@Suppress("UNUSED_PARAMETER")
abstract class LogMessage {
    private var command = ByteArray(0)
    private var otherData: ByteArray? = null

    fun setCommand(id: Long, command: CommandInfo?) {
        this.command = if (command == null) ByteArray(0) else mapper.writeValueAsBytes(command)
    }

    fun setCommand(id: Long, command: String) {
        this.command = command.toByteArray()
    }

    /** Keeps the cached bytes; the message takes the cache over and closes it. */
    fun setOtherData(id: Long, data: BigStreamCache) {
        data.use { otherData = it.readBytes() }
    }

    val cmdData: ByteBuffer
        get() = ByteBuffer.wrap(command)

    val logData: ByteBuffer
        get() = ByteBuffer.wrap(otherData ?: command)

    private companion object {
        val mapper = jacksonObjectMapper()
    }
}
