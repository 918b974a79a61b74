/*
 * Covers the profile exporters. A profile line holds twelve '|' fields: fields 2, 6, 8 and 9 are
 * offsets from the start time in field 1, and the other fields are durations, counts or -1.
 * EchartDataJson writes a chart JSON and EchartDataCsv writes a CSV, both from a profile file. The
 * third constructor argument keeps only the commands whose id is at least that value.
 */
package kd.bos.olap.performanceStatistics

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class EchartDataTest {
    @Test
    fun `parseProfileLine makes the costs absolute and keeps durations, counts and -1`() {
        // Offsets become absolute by adding field 1: 1000 + 500 = 1500, 1000 + 600 = 1600, 1000 +
        // 900 = 1900 and 1000 + 1000 = 2000, while 7, 3, -1 and 2 are kept as they are.
        assertContentEquals(arrayOf("w1", "1000", "1500", "7", "3", "-1", "1600", "2", "1900", "2000", "cube:write", "9"),
            EchartDataJson.parseProfileLine("w1|1000|500|7|3|-1|600|2|900|1000|cube:write|9"))
        // A line of five fields instead of twelve is refused.
        assertFailsWith<IllegalArgumentException> { EchartDataJson.parseProfileLine("w1|1000|500|cube:write|9") }
    }

    @Test
    fun `the chart JSON escapes quotes and backslashes of thread names and commands`() {
        val profile = File.createTempFile("sales", ".profile").apply {
            deleteOnExit()
            // The thread name holds a quote and the command holds a backslash before a quote; both
            // must be escaped in the JSON, so that Jackson reads them back unchanged.
            writeText("w\"1|1000|500|7|3|-1|600|2|900|1000|cube:\\\"x|9\n")
        }
        val out = ByteArrayOutputStream()
        EchartDataJson(profile.path, out, 0).fileOut()
        val json = ObjectMapper().readTree(out.toByteArray())
        assertEquals("w\"1", json["thread"]["data"][0][1].asText())
        assertEquals("cube:\\\"x", json["command"]["data"][0][10].asText())
    }

    @Test
    fun `the CSV export has the localized header and one millisecond row per command from commandId`() {
        val profile = File.createTempFile("sales", ".profile").apply {
            deleteOnExit()
            writeText("w1|1000000|500000|-1|-1|-1|600000|2|2600000|3000000|cube:write|9\n" +
                "w2|5000000|1000000|250000|4|2000000|2100000|3|2600000|2700000|cube:computing|10\n")
        }
        val out = ByteArrayOutputStream()
        EchartDataCsv(profile.path, out, 10).fileOut()
        // Traced for w2, dividing by 1,000,000: total 2.700 (field 9), prepare 1.000 (field 2),
        // read-lock wait .250 (field 3), computing 2000000 - 1000000 = 1.000, write-lock wait
        // 2100000 - 2000000 = .100, writing 2600000 - 2100000 = .500, ending 2700000 - 2600000 =
        // .100, rows 4 and 3. The w1 row, with id 9, is below 10 and is left out.
        assertEquals("\uFEFFThread,Command type,Command id,Total time,Prepare time,Waiting for read lock,Computing," +
            "Waiting for write lock,Writing,Ending,Rows selected,Rows written\nw2,cube:computing,10,2.700,1.000,.250,1.000,.100,.500,.100,4,3\n",
            out.toString(Charsets.UTF_8))
        val none = ByteArrayOutputStream().also { EchartDataCsv(profile.path, it, 11).fileOut() }
        // With no command at or above id 11, only the BOM is written.
        assertEquals("\uFEFF", none.toString(Charsets.UTF_8))
    }
}
