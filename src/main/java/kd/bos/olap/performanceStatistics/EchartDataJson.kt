/*
 * Converts a pipe-separated profiling log into one JSON object for charting, written straight to
 * the given stream. fileOut writes the command section header, then readFile passes each line
 * through parseProfileLine and processLineData, which appends one array row per line whose last
 * field is at least commandId. After that come a thread section mapping the row indexes back to
 * thread names, and the earliest start time seen. count, minStartTime and the thread map carry
 * state from row to row, so all rows must be written in one pass between the header and the tails.
 */
package kd.bos.olap.performanceStatistics

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import org.apache.commons.lang3.StringEscapeUtils

/**
 * 生成echart数据的json文件
 */
class EchartDataJson(
    private val filePath: String,
    private val output: OutputStream,
    private val commandId: Long
) {

    /**
     * Rows written so far; it decides the leading comma and caps output at 10000 rows, while
     * skipped lines don't count toward it.
     */
    private var count = 0
    /**
     * Zero means no row has been accepted yet; if none ever is, minTime is written as 0.
     */
    private var minStartTime = 0L
    /**
     * The twelve dimension names line up with a row's layout: the thread index, fields 1 to 9,
     * then fields 10 and 11.
     */
    private val commandHead = "{" +
            "\"command\":" +
            "{\"dimension\":[\"thread index\", \"s0\", \"s1\", \"s2\", \"selected num\", \"s3\", \"s4\", \"write num\", \"s5\", \"s6\",\"command\", \"command detail\"]," +
            "\"data\":["

    /**
     * Ends with a comma because the thread section and minTime follow inside the same object.
     */
    private val commandTail = "]},"

    private val threadHead = "\"thread\":{\"dimension\":[\"index\", \"name\"],\"data\":["
    private val threadTail = "]},"
    fun fileOut() {
        val logFile = File(filePath)
        if (!logFile.exists()) {
            return
        }
        // Insertion order keeps the thread section listed by ascending index.
        val threadMap = LinkedHashMap<String, Int>()
        output.write(commandHead.toByteArray())
        readFile(logFile, threadMap)
        output.write(commandTail.toByteArray())
        output.write(threadHead.toByteArray())
        var index = 0
        for ((key, value) in threadMap) {
            val sb = StringBuilder()
            if (index > 0) {
                sb.append(",")
            }
            // A thread named main that got index 0 is written as [0,"main"].
            sb.append("[").append(value).append(",").append("\"").append(StringEscapeUtils.escapeJson(key)).append("\"").append("]")
            output.write(sb.toString().toByteArray())
            index ++
        }
        output.write(threadTail.toByteArray())
        output.write(("\"minTime\":$minStartTime}").toByteArray())
    }

    private fun readFile(file: File, threadMap: LinkedHashMap<String, Int>) {
        BufferedReader(InputStreamReader(FileInputStream(file))).use { reader ->
            var lineData = reader.readLine()
            //固定最多读取10000条
            while (lineData != null && count < 10000) {
                processLineData(lineData, threadMap)
                lineData = reader.readLine()
            }
        }
    }

    private fun processLineData(lineData: String, threadMap: LinkedHashMap<String, Int>) {
        val array = parseProfileLine(lineData)
        if (array.size <=2) {
            return
        }
        // Only lines whose field 11, read as a number, is at or above commandId become rows; a
        // non-numeric value throws.
        if (array[11].toLong() >= commandId) {
            if (minStartTime == 0L) {
                minStartTime = array[1].toLong()
            } else {
                val tmp = array[1].toLong()
                if (minStartTime > tmp) {
                    minStartTime = tmp
                }
            }
            val contentBuffer = StringBuilder()
            if (count > 0) {
                contentBuffer.append(",")
            }
            //输出的数据格式是dimension格式
            contentBuffer.append("[")
            //线程名称
            val threadName = array[0]
            // Indexes are handed out by first appearance, so threads A, B, A get 0, 1, 0.
            threadMap.putIfAbsent(threadName, threadMap.size)
            contentBuffer.append(threadMap[threadName]).append(",")
            // Fields 1 to 9 are written unquoted as numbers. The last two are quoted strings, the
            // command escaped.
            for (i in 1 until array.size - 2) {
                contentBuffer.append(array[i]).append(",")
            }
            val commandStr = array[array.size - 2]
            contentBuffer.append("\"").append(StringEscapeUtils.escapeJson(commandStr)).append("\",")
            contentBuffer.append("\"").append(array[array.size - 1]).append("\"")
            contentBuffer.append("]")
            count++
            output.write(contentBuffer.toString().toByteArray())
        }
    }

    companion object {
        /**
         * Fields 2, 5, 6, 8 and 9 hold offsets from the start time in field 1, and each one other
         * than -1 is made absolute: start 1000 with offset 25 gives 1025. Fields 3, 4 and 7, under
         * the dimensions s2, selected num and write num, keep their values. A line without exactly
         * 12 fields throws, and so does a non-numeric value in fields 1 to 9.
         */
        fun parseProfileLine(lineData: String): Array<String> {
            val array = lineData.split("|").toTypedArray()
            if (array.size != 12) {
                throw  IllegalArgumentException("error,expect size is 12")
            }
            val commandStartTime = array[1].toLong()
            for (i in 2 .. 9) {
                if (i == 3 || i == 4 || i == 7) {
                    continue // 第3、4、7列保持原值
                }
                val tmp = array[i].toLong()
                //value是cost或-1
                if (tmp != -1L) {
                    array[i] = (array[i].toLong() + commandStartTime).toString()
                }
            }
            return array
        }
    }
}
