/*
 * Imports CSV records into a cube in batches. executeCore orders the columns with measures first,
 * then dimensions, and wraps the records in IteratorData. IteratorData converts each row and
 * closes itself after every 500000 rows by setting count to -1. The loop then hands the same
 * iterator to server.write, resets count to 0, and repeats until the records run out.
 */
package kd.bos.olap.server.executor

import java.math.BigDecimal

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.NotSupportedException

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer.dataSources.ImportCommandInfo

import org.apache.commons.csv.CSVRecord

class HttpImportCommandExecutor(request: HttpServletRequest, response: HttpServletResponse, currentServer: HttpOlapServer, override val command: ImportCommandInfo, private val dataValues: Iterator<Any>) : HttpCommandExecutor(request, response, currentServer) {
    override val commandStr: String get() {
        return command.toString()
    }

    override val action: String get() {
        return "cube:write"
    }

    override val cmdName: String? get() {
        return "HttpImportCommandExecutor"
    }

    override fun executeCore(): String {
        val headers = arrayListOf<String>()
        headers.addAll(command.saveCommand.measures)
        headers.addAll(command.saveCommand.dimensions)
        // measureSize marks how many leading columns are measures. For example, measures [m1] and
        // dimensions [d1, d2] give headers [m1, d1, d2] with measureSize 1.
        val data = IteratorData(dataValues, headers.toTypedArray(), command.saveCommand.measures.size)
        while (data.hasNext()) {
            server.write(command.saveCommand, data, session)
            // Resetting count reopens the iterator. Without the reset, hasNext would stay false
            // after the first full batch and the remaining rows would never be written.
            data.count = 0
        }
        return "true"
    }

    class IteratorData(val records: Iterator<Any>, val headers: Array<String>, val measureSize: Int) : Iterator<Array<Any?>> {
        private val batchCount = 500000
        /**
         * This is the number of rows taken in the current batch, or -1 once the batch is full.
         */
        var count = 0
        override fun hasNext(): Boolean {
            return records.hasNext() && (count != -1)
        }

        override fun next(): Array<Any?> {
            val resultArray = arrayOfNulls<Any>(headers.size)
            val record = records.next()
            if (record is CSVRecord) {
                for (index in headers.indices) {
                    val value = record[headers[index]]
                    resultArray[index] = value
                    // A measure cell wrapped in quotes is kept as a string without the quotes; any
                    // other measure cell is parsed as a BigDecimal, which throws
                    // NumberFormatException on non-numeric text. Dimension cells pass through
                    // unchanged.
                    if (index < measureSize) {
                        if (value != null) {
                            if (value.startsWith("\"") && value.endsWith("\"")) {
                                resultArray[index] = value.substring(1, value.length - 1)
                            } else {
                                resultArray[index] = BigDecimal(value)
                            }
                        }
                    }
                }
                // When the 500000th row is taken, count becomes 500000, the remainder is zero, and
                // count is set to -1.
                count++
                // A full batch ends iteration until the caller resets the count
                if (count > 0 && count % batchCount == 0) {
                    count = -1
                }
                return resultArray
            } else {
                throw NotSupportedException("import data error,format not support.")
            }
        }
    }
}
