/*
 * Converts a profile log file into a CSV of per-command timing stages and writes it to an output
 * stream. fileOut parses each line with EchartDataJson.parseProfileLine and keeps the rows whose
 * command id is at or above commandId. ComputingLogProcessor turns the raw timestamps of those
 * rows into stage durations. The CSVPrinter appends each record to a shared StringBuilder, whose
 * text is then written as bytes to the output and cleared.
 */
package kd.bos.olap.performanceStatistics

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.text.DecimalFormat
import kd.bos.olap.tools.Res
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.io.ByteOrderMark

class EchartDataCsv(private val filePath: String, private val output: OutputStream, private val commandId: Long) {
    private var _count = 0
    private val _format: CSVFormat
    private val _rowAppend = StringBuilder()
    private val _printer: CSVPrinter

    fun fileOut() {
        BufferedReader(InputStreamReader(FileInputStream(File(filePath)))).use { reader ->
            var lineData = reader.readLine()
            if (lineData != null) {
                // The UTF-8 byte order mark is written only if the file has at least one line.
                output.write(ByteOrderMark.UTF_8.bytes)
            }
            // Output stops at 1,000,000 records; skipped lines do not count toward this limit.
            while (lineData != null && _count < 1000000) {
                val array = EchartDataJson.parseProfileLine(lineData)
                if (array.size > 2) {
                    val s = array[11]
                    // Field 11 holds the command id; with commandId 500, rows with 500 or 734 are
                    // kept and 499 is dropped.
                    if (s.toLong() >= commandId) {
                        logProcessor!!.handle(array).also { _printer.printRecord(*it) }
                        _count++
                        output.write(_rowAppend.toString().toByteArray())
                        _rowAppend.setLength(0)
                    }
                }
                lineData = reader.readLine()
            }
        }
    }

    private var _computingLogProcessor: ComputingLogProcessor? = null
    private val logProcessor: LogProcessor?
        get() {
            // The processor is created on first use and then reused for every line.
            if (_computingLogProcessor == null) {
                _computingLogProcessor = ComputingLogProcessor()
            }
            return _computingLogProcessor
        }

    abstract class LogProcessor {
        abstract fun handle(sourceList: Array<String>): Array<Any?>
    }

    class ComputingLogProcessor : LogProcessor() {
        /**
         * The pattern gives three decimals and no leading zero, so 0.25 formats as ".250".
         */
        var df = DecimalFormat("#.000")
        override fun handle(sourceList: Array<String>): Array<Any?> {
            // Durations are differences between timestamps, divided by one million: fields 1 to 9
            // give the total, and the stages chain 1→2, 2→5, 5→6, 6→8 and 8→9. Field 3 is used
            // directly as a duration. For example, field 1 = 1,000,000 and field 9 = 3,500,000
            // give a total of "2.500".
            val total = dealTimeToMs(sourceList[9].toLong() - sourceList[1].toLong())
            val read = dealTimeToMs(sourceList[2].toLong() - sourceList[1].toLong())
            val comeInRead = dealTimeToMs(sourceList[3].toLong())
            val computeConsume = dealTimeToMs(sourceList[5].toLong() - sourceList[2].toLong())
            val comeInWrite = dealTimeToMs(sourceList[6].toLong() - sourceList[5].toLong())
            val writeEnd = dealTimeToMs(sourceList[8].toLong() - sourceList[6].toLong())
            val end = dealTimeToMs(sourceList[9].toLong() - sourceList[8].toLong())
            // The order matches the header: thread name, command type, command id, the seven
            // timings, then the counts from fields 4 and 7.
            return arrayOf(
                    sourceList[0],
                    sourceList[10],
                    sourceList[11],
                    total,
                    read,
                    comeInRead,
                    computeConsume,
                    comeInWrite,
                    writeEnd,
                    end,
                    sourceList[4].toLong(),
                    sourceList[7].toLong())
        }

        private fun dealTimeToMs(time: Long): String {
            return df.format(time / 1000000.0)
        }
    }

    init {
        // Null values print as empty cells, and rows end with the platform's line separator.
        _format = CSVFormat.DEFAULT.withSystemRecordSeparator().withNullString("").withHeader(Res.threadName, Res.commandType, Res.commandId, Res.totalTime, Res.prepareTime, Res.waitingReadLock, Res.computing, Res.waitingWriteLock, Res.writing, Res.ending, Res.selectNumber, Res.writtenNumber)
        _printer = _format.print(_rowAppend)
    }
}
