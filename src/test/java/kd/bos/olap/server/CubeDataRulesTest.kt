/*
 * Tests three data helpers. NameFilter ranks items by how well the words of a search text match
 * their values. IteratorData feeds CSV records to a write in the column order of a header array
 * and pauses after each 500000 rows. CsvWriter exports grouped sums from a live OlapServer. The
 * CSV records come from Commons CSV with a header row, and empty fields are read as null.
 */
package kd.bos.olap.server

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.StringReader
import javax.ws.rs.NotSupportedException
import kd.bos.olap.server.csv.CsvWriter
import kd.bos.olap.server.executor.HttpImportCommandExecutor.IteratorData
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.ExportCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfoV2
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.server.OlapServer
import org.apache.commons.csv.CSVFormat
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class CubeDataRulesTest {
    private fun records(csv: String) = CSVFormat.DEFAULT.withFirstRecordAsHeader().withNullString("").parse(StringReader(csv)).iterator()

    @Test
    fun `NameFilter adds the ranks of every word over every value, best first, among the first top matches`() {
        val items = sequenceOf(mapOf("name" to "pineapple"), mapOf("name" to "Apple"), mapOf("name" to "banana"),
            mapOf("name" to "apple", "dims" to "APPLE pie"))
        // Each item is a map of string values; the test reads back only "name" to show the order
        // of the results.
        fun search(text: String, top: Int) = NameFilter(text, top, items).search().map { it["name"] }
        // apple: 400 + 300; Apple: 300; pineapple: 200; banana: 0
        assertEquals(listOf("apple", "Apple", "pineapple"), search("app", 10))
        // the words add up: pineapple 400 + 0, apple 0 + 200 (its second value), Apple 0
        assertEquals(listOf("pineapple", "apple"), search(" pine  pie ", 10))
        // the first two matches in source order, then ranked
        assertEquals(listOf("Apple", "pineapple"), search("app", 2))
        // An empty text matches every item and keeps the source order.
        assertEquals(listOf("pineapple", "Apple", "banana", "apple"), search("", 10))
        // a top of 0 is no limit
        assertEquals(listOf("apple", "Apple", "pineapple"), search("app", 0))
    }

    @Test
    fun `IteratorData orders the columns as the headers, unquotes measures and pauses after each 500000 rows`() {
        // The first data row has a comma inside the quoted region and a quoted amount with doubled
        // quotes; the second row has an empty amount.
        val csv = StringBuilder("region,amount\n\"a,b\",\"\"\"7\"\"\"\nr,\n")
        repeat(499_999) { csv.append("r,1.5\n") }
        val data = IteratorData(records(csv.toString()), arrayOf("amount", "region"), 1)
        // The quoted amount is unquoted to the string "7" rather than parsed, and the columns
        // follow the array, amount before region.
        assertContentEquals(arrayOf<Any?>("7", "a,b"), data.next())
        // An empty field arrives as null, because of withNullString("").
        assertContentEquals(arrayOf<Any?>(null, "r"), data.next())
        assertContentEquals(arrayOf<Any?>("1.5".toBigDecimal(), "r"), data.next())
        var n = 3
        while (data.hasNext()) { data.next(); n++ }
        // There are 2 + 499,999 = 500,001 rows, but hasNext turns false after 500,000 until count
        // is reset.
        assertEquals(500_000, n)
        data.count = 0
        assertContentEquals(arrayOf<Any?>("1.5".toBigDecimal(), "r"), data.next())
        assertFalse(data.hasNext())
        // The next call is expected to refuse an iterator whose items are not CSV records.
        assertFailsWith<NotSupportedException> { IteratorData(listOf<Any>("x").iterator(), arrayOf("a"), 1).next() }
    }

    @Test
    fun `CsvWriter exports the grouped sums after a replacing import, quoting members, with a BOM and measures first`(@TempDir dir: File) {
        val server = OlapServer(File(dir, "database").path, true, 0)
        try {
            val session = HttpOlapSession("c")
            server.updateMetadata(MetadataCommandInfo().apply {
                metadataType = MetadataTypes.Cube; action = CommandTypes.create; name = "c"
                dimensions = listOf("region", "year"); measures = listOf("amount")
            }, session)
            // The four rows are: amount 1 for "a,b" 2023, 2 for "a,b" 2024, 3 for a region with
            // quotes in 2023, and null for d in 2023.
            val rows = "[1,\"a,b\",\"2023\"]\n[2,\"a,b\",\"2024\"]\n[3,\"c \\\"x\\\"\",\"2023\"]\n[null,\"d\",\"2023\"]\n"
            server.write(SaveCommandInfo(listOf("amount"), listOf("region", "year")), StringReader(rows).buffered(), session)
            val save = SaveCommandInfoV2().apply { addMeasures(arrayOf("amount")); addDimensions(arrayOf("year", "region")) }
            // The columns come in year, region order, and the amount 10 replaces the 1 stored for
            // ("a,b", 2023).
            server.write(save, IteratorData(records("amount,year,region\n10,2023,\"a,b\"\n"), arrayOf("amount", "year", "region"), 1), session)
            val out = ByteArrayOutputStream()
            CsvWriter(ExportCommandInfo(SelectCommandInfo(listOf("region"), listOf("amount"))), server, session, out).use { it.write() }
            // The region "a,b" sums to 10 + 2 = 12; the embedded quotes are doubled, the null sum
            // is empty, and CRLF line ends are normalised before comparing.
            assertEquals("\uFEFFamount,region\n12,\"a,b\"\n3,\"c \"\"x\"\"\"\n,d\n", out.toString(Charsets.UTF_8).replace("\r\n", "\n"))
        } finally {
            server.close()
        }
    }
}
