// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.backup.sequenceLog

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer

/** A copy of a stream: up to 1 MiB in memory, anything longer in a temp file under [tempDir]. */
class BigStreamCache(private val tempDir: File) : Closeable {
    private var memory: ByteArray? = null
    private var file: File? = null
    private var stream: InputStream? = null

    /** Reads [input] to its end into the cache and returns a stream over the copy. */
    fun copy(input: InputStream): InputStream {
        val head = input.readNBytes(MEMORY_LIMIT + 1)
        if (head.size <= MEMORY_LIMIT) {
            memory = head
            return ByteArrayInputStream(head)
        }
        tempDir.mkdirs()
        val f = File.createTempFile("stream", ".cache", tempDir).also { file = it }
        f.outputStream().use {
            it.write(head)
            input.copyTo(it)
        }
        return f.inputStream().buffered().also { stream = it }
    }

    /** The cached bytes when they are held in memory, else null. */
    fun tryGetInMemoryByteBuffer(): ByteBuffer? = memory?.let { ByteBuffer.wrap(it) }

    internal fun readBytes(): ByteArray = memory ?: file?.readBytes() ?: ByteArray(0)

    /** Closes the stream over the temp file, if any, and deletes the file. */
    override fun close() {
        memory = null
        stream?.close()
        stream = null
        file?.delete()
        file = null
    }

    private companion object {
        const val MEMORY_LIMIT = 1 shl 20
    }
}
