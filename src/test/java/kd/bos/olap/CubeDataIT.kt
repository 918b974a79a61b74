/*
 * Shares one server for the whole class and exercises cube data calls: metadata, writes,
 * compressed queries, computing, batches, functions, search, CSV export and import, error forms,
 * permission and version checks, health reports and slave mode. Test order is not fixed, so each
 * test uses its own cube names. call sends the admin's authorization and a cubeName header by
 * default; ok also asserts that the answer is a success.
 */
package kd.bos.olap

import java.io.File
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olapServer.common.Version
import net.jpountz.lz4.LZ4BlockInputStream
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The cube data jobs over HTTP on one started server; each test works on its own cubes. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CubeDataIT {
    /**
     * Before start, bob is added with a hashed password and the reader role right after the
     * [users] line of the generated shiro.ini.
     */
    private val olap = OlapProcess {
        val ini = File(it.root, "conf/shiro.ini")
        ini.writeText(ini.readText().replace("[users]\n", "[users]\nbob = ${OlapProcess.hash("bob", "Reader123")},reader\n"))
    }
    /**
     * Set once in start. PER_CLASS lets start and stop be instance methods over the shared server.
     */
    private lateinit var admin: String

    @BeforeAll
    fun start() {
        admin = olap.start().initAdmin()
    }

    @AfterAll
    fun stop() = olap.close()

    /**
     * Later pairs in mapOf replace earlier ones, so a passed Authorization or Content-Type
     * overrides the defaults. cubeName is empty for server-wide calls.
     */
    private fun call(path: String, body: String, cube: String = "", type: String = "application/json", vararg headers: Pair<String, String>) =
        olap.post(path, body, mapOf("Authorization" to admin, "Content-Type" to type, "cubeName" to cube, *headers))

    /**
     * Without ClientVersion the server reports errors as 200 with a "status is error" text, so
     * both the status and that prefix are checked.
     */
    private fun ok(path: String, body: String, cube: String = "", type: String = "application/json", vararg headers: Pair<String, String>): String {
        val answer = call(path, body, cube, type, *headers)
        assertEquals(200, answer.status, answer.text)
        assertFalse(answer.text.startsWith("status is error"), answer.text)
        return answer.text
    }

    private fun create(cube: String, dimensions: String, measures: String) = ok("httpolap/updateMetadata",
        """{"metadataType":"Cube","action":"create","name":"$cube","dimensions":[$dimensions],"measures":[$measures]}""")

    private fun write(cube: String, vararg lines: String) = ok("httpolap/write", lines.joinToString("\n"), cube, "text/plain")

    private fun query(cube: String, dimensions: String, measures: String) =
        ok("httpolap/query", """{"dimensions":[$dimensions],"measures":[$measures]}""", cube)

    /**
     * Three rows: east 2023 with amount 10 and qty 1, west 2023 with 20 and 2, east 2024 with 5
     * and 1.
     */
    private fun sales(cube: String) {
        create(cube, "\"region\",\"year\"", "\"amount\",\"qty\"")
        write(cube, """{"measures":["amount","qty"],"dimensions":["region","year"]}""",
            """[10,1,"east","2023"]""", """[20,2,"west","2023"]""", """[5,1,"east","2024"]""")
    }

    @Test
    fun `metadata creates, lists, describes, counts and drops cubes`() {
        sales("m1")
        create("m2", "\"d\"", "\"m\"")
        assertEquals("true", create("olapTestCube", "\"d\"", "\"m\""))
        // The cube named olapTestCube is left out of the structure list.
        assertTrue(ok("dbmanage/dbstructure", "").let { it.contains("\"m1\",\"m2\"") && !it.contains("olapTestCube") })
        // transactionVersion is 1 after the create and one write; rowCount counts the three rows.
        assertEquals("""{"name":"m1","dimensions":["region","year"],"measures":["amount","qty"],"transactionVersion":1,"rowCount":3}""",
            ok("dbmanage/cubestructure", "", "m1"))
        assertEquals("3", ok("dbmanage/getCubeRowCount", "", "m1", "text/plain"))
        ok("httpolap/updateMetadata", """{"metadataType":"Cube","action":"drop","name":"m2"}""")
        assertFalse(ok("dbmanage/dbstructure", "").contains("\"m2\""))
        // A second create of m1 is refused as text with status 200, since no ClientVersion is
        // sent.
        assertTrue(call("httpolap/updateMetadata", """{"metadataType":"Cube","action":"create","name":"m1"}""").text
            .startsWith("status is error: Cube m1 already exists"))
    }

    @Test
    fun `a later write replaces the values of the same members`() {
        sales("w")
        // The second write lists only qty, with the dimensions swapped. East 2023 keeps amount 10
        // but its qty becomes 7, and the new north 2025 row has no amount, so null.
        write("w", """{"measures":["qty"],"dimensions":["year","region"]}""", """[7,"2023","east"]""", """[3,"2025","north"]""")
        assertEquals("[10,7,\"east\",\"2023\"]\n[20,2,\"west\",\"2023\"]\n[5,1,\"east\",\"2024\"]\n[null,3,\"north\",\"2025\"]\n",
            query("w", "\"region\",\"year\"", "\"amount\",\"qty\""))
    }

    @Test
    fun `query groups and sums, compressed as the client accepts`() {
        sales("q")
        val rows = "[15,2,\"east\"]\n[20,2,\"west\"]\n"
        // Grouping by region sums the rows: east has amount 10 + 5 = 15 and qty 1 + 1 = 2, west
        // has 20 and 2.
        assertEquals(rows, query("q", "\"region\"", "\"amount\",\"qty\""))
        val decoders = mapOf<String, (ByteArray) -> ByteArray>("lz4" to { LZ4BlockInputStream(it.inputStream()).readBytes() },
            "gzip" to { GZIPInputStream(it.inputStream()).readBytes() }, "deflate" to { InflaterInputStream(it.inputStream()).readBytes() })
        // ClientVersion 1 and 2.1 both get the body compressed as asked, with the matching
        // Content-Encoding. 2.0 with gzip gets plain text and no such header.
        for ((encoding, decode) in decoders) for (version in listOf("1", "2.1")) {
            val answer = call("httpolap/query", """{"dimensions":["region"],"measures":["amount","qty"]}""", "q",
                "application/json", "Accept-Encoding" to encoding, "ClientVersion" to version)
            assertEquals(listOf(encoding), answer.headers["Content-Encoding"])
            assertEquals(rows, decode(answer.body).toString(Charsets.UTF_8))
        }
        val old = call("httpolap/query", """{"dimensions":["region"],"measures":["amount"]}""", "q", "application/json",
            "Accept-Encoding" to "gzip", "ClientVersion" to "2.0")
        assertEquals(null to "[15,\"east\"]\n[20,\"west\"]\n", old.headers["Content-Encoding"] to old.text)
    }

    @Test
    fun `computing sets a measure from a formula over the row's measures`() {
        sales("c")
        // price is a double per row: 10 / 1 = 10.0, 20 / 2 = 10.0 and 5 / 1 = 5.0.
        ok("httpolap/computing", """{"measure":"price","expression":"amount / qty"}""", "c")
        assertEquals("[10.0,\"east\",\"2023\"]\n[10.0,\"west\",\"2023\"]\n[5.0,\"east\",\"2024\"]\n", query("c", "\"region\",\"year\"", "\"price\""))
        assertTrue(call("httpolap/computing", """{"measure":"","expression":"amount"}""", "c").text.contains("names no measure"))
    }

    @Test
    fun `batch runs computing and metadata commands level by level and refuses other commands`() {
        sales("b")
        // The first level computes x = qty * 2 and creates cube b2; the second adds amount to x.
        // East gives (2 + 10) + (2 + 5) = 19, and west gives 4 + 20 = 24.
        ok("httpolap/batch", """{"levels":[{"commands":[{"type":"ComputingCommandInfo","measure":"x","expression":"qty * 2"},
            {"type":"MetadataCommandInfo","metadataType":"Cube","action":"create","name":"b2","dimensions":["d"],"measures":["m"]}]},
            {"commands":[{"type":"ComputingCommandInfo","measure":"y","expression":"x + amount"}]}]}""", "b")
        assertEquals("[19,\"east\"]\n[24,\"west\"]\n", query("b", "\"region\"", "\"y\"").replace(".0", ""))
        assertEquals("0", ok("dbmanage/getCubeRowCount", "", "b2", "text/plain"))
        // A query command inside a batch gives 500 even though no ClientVersion is sent.
        val answer = call("httpolap/batch", """{"levels":[{"commands":[{"type":"SelectCommandInfo","measures":["amount"]}]}]}""", "b")
        assertEquals(500, answer.status)
        assertTrue(answer.text.contains("Unsupported commandInfo"), answer.text)
    }

    @Test
    fun `functions compute over the cube and describe themselves`() {
        sales("f")
        // The sum of amount is 10 + 20 + 5 = 35. count takes no parameters and gives the row
        // count.
        assertEquals("35", ok("httpolap/function", """{"name":"sum","parameters":["amount"]}""", "f"))
        assertEquals("3", ok("httpolap/function", """{"name":"count","parameters":[]}""", "f"))
        assertTrue(ok("dbmanage/getFunctionDefines", "").contains("""{"name":"max","""))
        assertEquals("""{"name":"min","description":"The smallest value of a measure","parameters":["measure"]}""",
            ok("dbmanage/getFunctionInfo", "min", type = "text/plain"))
        assertEquals(500, call("dbmanage/getFunctionInfo", "avg", type = "text/plain").status)
    }

    @Test
    fun `search finds members and cubes, best matches first`() {
        create("s", "\"item\"", "\"n\"")
        write("s", """{"measures":["n"],"dimensions":["item"]}""", "[1,\"pineapple\"]", "[2,\"Apple\"]", "[3,\"banana\"]", "[4,\"apple\"]")
        // For "app" the expected order is the exact-case match, then the other-case one, then the
        // word that only contains it; banana does not match.
        assertEquals("""[{"name":"apple"},{"name":"Apple"},{"name":"pineapple"}]""",
            ok("dbmanage/dimension", "", "s", "application/json", "dimName" to "item", "text" to "app"))
        // Cube s is found through its dimension item, since its own name does not contain "ite".
        // Its dimensions and measures come back as strings.
        assertEquals("""[{"name":"s","dimensions":"item","measures":"n"}]""", ok("dbmanage/searchCubes", "ite", type = "text/plain"))
    }

    @Test
    fun `export streams CSV and import writes CSV, replacing changed values`() {
        sales("e")
        val csv = ok("dbmanage/export", """{"queryCommand":{"dimensions":["region","year"],"measures":["qty","amount"]}}""", "e")
        // The CSV starts with a byte order mark. Its columns follow the queryCommand: measures
        // first in their order, then dimensions.
        assertEquals("\uFEFFqty,amount,region,year\n1,10,east,2023\n2,20,west,2023\n1,5,east,2024\n", csv)
        val failed = call("dbmanage/export", """{"queryCommand":{"dimensions":["region"],"measures":["nope"]}}""", "e",
            "application/json", "ClientVersion" to "2")
        assertEquals(500 to true, failed.status to failed.text.contains("Cube e has no measure nope"), failed.text)
        create("i", "\"region\",\"year\"", "\"qty\",\"amount\"")
        // measureSize 2 declares two measure columns. With disallowDynamicData true, members not
        // yet in a dimension are refused.
        fun import(body: String, dynamic: Boolean = false) = call("dbmanage/import", body, "i", "text/plain",
            "measureSize" to "2", "disallowDynamicData" to "$dynamic", "disallowInvalidData" to "true").text
        assertEquals("true", import(csv))
        // Columns are matched by header, so this order also works. East 2024 becomes amount 50 and
        // qty 4, which makes east 10 + 50 = 60 and 1 + 4 = 5.
        assertEquals("true", import("amount,qty,year,region\n50,4,2024,east\n"))
        assertTrue(import("qty,amount,region,year\n1,1,north,2023\n", true).contains("Member north is not in dimension region"))
        assertEquals("[60,5,\"east\"]\n[20,2,\"west\"]\n", query("i", "\"region\"", "\"amount\",\"qty\""))
    }

    @Test
    fun `errors answer by ClientVersion, permissions and MinServerVersion are checked`() {
        sales("a")
        val bob = olap.login("bob", "Reader123")
        val row = """{"measures":["amount"],"dimensions":["region","year"]}""" + "\n[1,\"east\",\"2023\"]"
        // Without ClientVersion, bob's refused write is a 200 with error text. With ClientVersion
        // 2 it is a 500 with a JSON message.
        val old = call("httpolap/write", row, "a", "text/plain", "Authorization" to bob)
        assertEquals(200 to "status is error: The current user has no permission", old.status to old.text.substringBefore(" for"))
        val new = call("httpolap/write", row, "a", "text/plain", "Authorization" to bob, "ClientVersion" to "2")
        assertEquals(500, new.status)
        assertTrue(new.text.startsWith("""{"message":"The current user has no permission"""), new.text)
        // Reading stays open to the reader role.
        val read = call("httpolap/query", """{"dimensions":["region"],"measures":["amount"]}""", "a", "application/json", "Authorization" to bob)
        assertEquals("[15,\"east\"]\n[20,\"west\"]\n", read.text)
        // A MinServerVersion equal to the current version passes; a higher one is refused.
        assertEquals(200, call("dbmanage/dbstructure", "", headers = arrayOf("MinServerVersion" to "${Version.currentVersion}")).status)
        assertTrue(call("dbmanage/dbstructure", "", headers = arrayOf("MinServerVersion" to "999")).text.contains("lower than the required version 999"))
    }

    @Test
    fun `an Error health report blocks writes to its cube until solved by id or tag`() {
        sales("h")
        // This is the autoProxy account's basic header, and only that role may commit health
        // reports.
        val proxy = OlapSecurityManager.getBasicAuthorizationHeaderValue(OlapSecurityManager.AUTOPROXY_ACCOUNT, OlapSecurityManager.AUTOPROXY_PASSWORD)
        val report = """{"id":"disk-1","cubeName":"h","message":"disk full","level":"Error","privileges":1}"""
        val refused = call("dbmanage/commitHealthReport", report, headers = arrayOf("Authorization" to olap.login("bob", "Reader123")))
        assertTrue(refused.text.contains("The role autoProxy is needed"), refused.text)
        val row = arrayOf("""{"measures":["amount"],"dimensions":["region","year"]}""", "[1,\"east\",\"2023\"]")
        // Each round commits the same Error report and sees writes to h blocked. It solves the
        // report once by reportId and once by the tag disk, then writes through ok to show the
        // block is gone.
        for (solve in listOf("solveAccessStrategyById" to ("reportId" to "disk-1"), "solveAccessStrategyByTag" to ("tag" to "disk"))) {
            assertEquals("true", ok("dbmanage/commitHealthReport", report, headers = arrayOf("Authorization" to proxy)))
            assertTrue(call("httpolap/write", row.joinToString("\n"), "h", "text/plain").text.contains("blocked by health report disk-1"))
            assertEquals("true", ok("dbmanage/${solve.first}", "", "h", headers = arrayOf("Authorization" to proxy, solve.second)))
            write("h", *row)
        }
    }

    @Test
    fun `a slave refuses write, computing and metadata changes but drops a cube`() {
        // masterSlaveRole slave is set before this second server starts.
        OlapProcess { it.setParam("masterSlaveRole", "slave") }.use { slave ->
            slave.start()
            val auth = slave.initAdmin()
            fun post(path: String, body: String, type: String = "application/json") =
                slave.post(path, body, mapOf("Authorization" to auth, "Content-Type" to type, "cubeName" to "c", "ClientVersion" to "2")).text
            val readOnly = "The server is read-only (slave)"
            assertTrue(post("httpolap/updateMetadata", """{"metadataType":"Cube","action":"create","name":"c"}""").contains(readOnly))
            assertTrue(post("httpolap/write", "{\"measures\":[],\"dimensions\":[]}", "text/plain").contains(readOnly))
            assertTrue(post("httpolap/computing", """{"measure":"m","expression":"1"}""").contains(readOnly))
            // A drop answers true even though no cube c was made on this server.
            assertEquals("true", post("httpolap/updateMetadata", """{"metadataType":"Cube","action":"drop","name":"c"}"""))
        }
    }
}
