// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.backup.sequenceLog

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.TreeMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * An append-only log of `(id, data)` records in the folder [dirPath], one record a line (see
 * [SeqLogSetting]), in files `<prefix>_<n><fileExt>`. After [maxNumber] records the file is gzipped
 * to `<prefix>_<n><zipFileExt>` and a new one begun; only the newest [zipFileCount] gzipped files
 * are kept. [read] skips up to [faultTolerance] unreadable lines.
 */
class SeqLogWriter(
    dirPath: String,
    private val prefix: String,
    private val fileExt: String,
    private val zipFileExt: String,
    private val maxNumber: Long,
    private val zipFileCount: Int,
    private val faultTolerance: Int
) : Closeable {
    private val dir = File(dirPath).apply { mkdirs() }
    private val namePattern = Regex("${Regex.escape(prefix)}_(\\d+)(${Regex.escape(fileExt)}|${Regex.escape(zipFileExt)})")
    private var number: Int
    private var count: Long
    private var out: BufferedWriter? = null
    private var closed = false

    init {
        val last = logFiles().lastEntry()
        if (last != null && !isZipped(last.value)) {
            number = last.key
            count = last.value.useLines { it.count() }.toLong()
        } else {
            number = (last?.key ?: 0) + 1
            count = 0
        }
    }

    @Synchronized
    fun write(id: Long, data: ByteBuffer) {
        check(!closed) { "the sequence log writer of $dir is closed" }
        val writer = out ?: FileOutputStream(file(number, false), true).bufferedWriter().also { out = it }
        writer.write(SeqLogSetting.formatLogLine(id, Charsets.UTF_8.decode(data.duplicate()).toString()))
        writer.write("\n")
        if (++count >= maxNumber) roll()
    }

    @Synchronized
    fun flush() {
        out?.flush()
    }

    /** The records with an id >= [fromId], oldest first, as lines for `SeqLogSetting.parseLogLine`. */
    @Synchronized
    fun read(fromId: Long): ISeqLogReader {
        out?.flush()
        return Reader(logFiles().values, fromId)
    }

    @Synchronized
    override fun close() {
        closed = true
        out?.close()
        out = null
    }

    private fun file(n: Int, zipped: Boolean) = File(dir, "${prefix}_$n${if (zipped) zipFileExt else fileExt}")

    private fun isZipped(f: File) = f.name.endsWith(zipFileExt)

    /** The log files by number; where both forms of a number exist, the gzipped one. */
    private fun logFiles(): TreeMap<Int, File> {
        val result = TreeMap<Int, File>()
        for (f in dir.listFiles().orEmpty()) {
            val n = namePattern.matchEntire(f.name)?.groupValues?.get(1)?.toIntOrNull() ?: continue
            if (isZipped(f) || n !in result) result[n] = f
        }
        return result
    }

    private fun roll() {
        out?.close()
        out = null
        val plain = file(number, false)
        val tmp = File(dir, plain.name + ".tmp")
        GZIPOutputStream(tmp.outputStream()).use { zip -> plain.inputStream().use { it.copyTo(zip) } }
        Files.move(tmp.toPath(), file(number, true).toPath(), StandardCopyOption.REPLACE_EXISTING)
        plain.delete()
        logFiles().values.filter(::isZipped).dropLast(zipFileCount).forEach { it.delete() }
        number++
        count = 0
    }

    private inner class Reader(files: Collection<File>, private val fromId: Long) : ISeqLogReader {
        private val pending = ArrayDeque(files)
        private var lines: BufferedReader? = null
        private var nextLine: String? = null
        private var faults = 0

        override fun hasNext(): Boolean {
            while (nextLine == null) {
                val current = lines ?: openNext() ?: return false
                val line = current.readLine()
                if (line == null) {
                    current.close()
                    lines = null
                    continue
                }
                val id = try {
                    SeqLogSetting.parseLogLine(line).first
                } catch (e: IllegalArgumentException) {
                    if (++faults > faultTolerance) throw IOException("too many unreadable lines in the sequence log of $dir", e)
                    continue
                }
                if (id >= fromId) nextLine = line
            }
            return true
        }

        override fun next(): String {
            if (!hasNext()) throw NoSuchElementException()
            return nextLine!!.also { nextLine = null }
        }

        override fun close() {
            lines?.close()
            lines = null
            pending.clear()
        }

        /** Opens the next file; a plain file gzipped meanwhile is read from its gzipped form. */
        private fun openNext(): BufferedReader? {
            while (true) {
                var f = pending.removeFirstOrNull() ?: return null
                if (!f.exists() && !isZipped(f)) f = File(dir, f.name.removeSuffix(fileExt) + zipFileExt)
                if (!f.exists()) continue
                val input: InputStream = if (isZipped(f)) GZIPInputStream(f.inputStream()) else f.inputStream()
                return input.bufferedReader().also { lines = it }
            }
        }
    }
}
