/*
 * Streams the result of an export query to an output stream as UTF-8 CSV that starts with a byte
 * order mark. The constructor builds the header from the query's measures and dimensions and binds
 * a CSVPrinter to an in-memory buffer. write() runs the query and has the printer render each row
 * into that buffer, then copies the buffer to the stream and empties it. close() should follow
 * write() to flush and close both the printer and the stream.
 */
package kd.bos.olap.server.csv

import java.io.Closeable
import java.io.OutputStream

import kd.bos.olap.server.HttpOlapSession
import kd.bos.olapServer.dataSources.ExportCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.server.OlapServer

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.io.ByteOrderMark

class CsvWriter(val exportCommandInfo: ExportCommandInfo, val server: OlapServer, val session: HttpOlapSession, val outputStream: OutputStream) : Closeable {

    val queryCmd: SelectCommandInfo
    val dims: List<String>
    val measures: List<String>
    var format: CSVFormat = CSVFormat.DEFAULT.withSystemRecordSeparator().withNullString("")
    private val rowAppend = StringBuilder()
    private val printer: CSVPrinter

    init {
        queryCmd = exportCommandInfo.queryCommand
        dims = queryCmd.dimensions
        measures = queryCmd.measures
        format = format.withHeader(*getHeaders())
        // Because the format carries a header, the printer puts the header into rowAppend here, so
        // the header is sent together with the first row, or on its own when there are no rows.
        printer = CSVPrinter(rowAppend, format)
    }

    // Header order: measures first, then dimensions
    private fun getHeaders(): Array<String?> {
        // For measures [m1, m2] and dims [d1] the array becomes [m1, m2, d1].
        var headArray = arrayOfNulls<String?>(dims.size + measures.size)

        val measureSize = measures.size
        var i = 0
        while (i < headArray.size) {
            if (i < measureSize) {
                headArray[i] = measures.get(i)
            } else {
                headArray[i] = dims.get(i - measureSize)
            }
            i++
        }
        return headArray
    }


    fun write() {

        val measureSize = measures.size
        var printBOM = true
        server.query(exportCommandInfo.queryCommand, session) { rowValues ->
            for (i in 0 until measureSize) {
                val v = rowValues.get(i)
                if (v is String) {
                    // String values in the first measureSize cells are wrapped in literal double
                    // quotes before the printer formats them.
                    rowValues[i] = "\"" + v + '\"'
                }
            }
            printer.printRecords(rowValues)

            // UTF-8 BOM before the first row
            if (printBOM) {
                outputStream.write(ByteOrderMark.UTF_8.bytes)
                printBOM = false
            }

            // toByteArray encodes as UTF-8, which matches the BOM, and clearing the buffer
            // afterwards keeps a row from being written a second time with the next one.
            outputStream.write(rowAppend.toString().toByteArray())
            rowAppend.setLength(0)
        }
        // With no rows, the BOM and the header still go out.
        if (printBOM) {
            outputStream.write(ByteOrderMark.UTF_8.bytes)
            outputStream.write(rowAppend.toString().toByteArray())
        }
    }

    override fun close() {
        //close print
        printer.flush()
        printer.close()
        //close output stream
        outputStream.flush()
        outputStream.close()
    }
}
