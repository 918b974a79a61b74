/*
 * Checks the transaction log, plugin loading and reloading of settings from web.xml on one shared
 * server. The constructor turns the log on, sets gcTime and a plugins list, and builds a jar of
 * the sample plugins in lib/ before start. The tests read the database folder, the process's open
 * files and server.log. PER_CLASS keeps one instance, so the server and its cubes are shared by
 * all tests.
 */
package kd.bos.olap

import java.io.File
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** One server with the transaction log on, extra plugins and a short gcTime. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TransactionLogIT {
    private val olap = OlapProcess {
        it.setParam("TransactionLogEnabled", "true")
        it.setParam("gcTime", "200")
        // The entry with a leading // is expected to be reported as disabled, and the one with no
        // class as an error.
        it.setParam("plugins", "kd.bos.olap.SamplePlugin,//kd.bos.olap.OffPlugin,kd.bos.olap.NoSuchPlugin,kd.bos.olap.SamplePropertiesPlugin")
        addSamplePlugins(it.root)
    }.start()
    private val calls = OlapCalls(olap)
    private val database = File(olap.root, "database")

    @AfterAll
    fun stop() = olap.close()

    @Test
    fun `each change of a cube is logged under its version in its folder`() {
        calls.create("sales")
        calls.create("stock")
        assertEquals("true", calls.write("sales", """[10,"Paris","2020"]""", """[20,"Rome","2021"]"""))
        assertEquals("true", calls.write("stock", """[5,"Oslo","2020"]"""))
        assertEquals("true", calls.computing("sales", "amount*2"))
        assertTrue(calls.write("nosuch", """[1,"x","2020"]""").contains("Cube nosuch does not exist"))
        // A write of 120,000 rows to stock.
        assertEquals("true", calls.write("stock", *Array(120_000) { """[$it,"c$it","2020"]""" }))
        // bin/pid holds the server's pid; this reads Linux's /proc to check that no open
        // descriptor points to a deleted .cache file.
        val fds = File("/proc/" + File(olap.root, "bin/pid").readText().trim() + "/fd").listFiles()!!
        assertTrue(fds.none { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrDefault("").endsWith(".cache (deleted)") })
        calls.call("httpolap/updateMetadata", """{"metadataType":"Cube","action":"drop","name":"stock"}""", "cubeName" to "stock", type = "application/json")
        val log = File(database, "sales/commands_1.log")
        // Log lines may appear later than the answers, so this waits until both sales commands are
        // written.
        calls.waitFor("the flushed log") { log.readLines().size == 2 }
        // Each line is the version, a tab and the command; in the raw string, \n is a literal
        // backslash and n, so the rows of a write share one line.
        assertEquals(listOf("""1	{"measures":["amount"],"dimensions":["city","year"]}\n[10,"Paris","2020"]\n[20,"Rome","2021"]""",
            """2	{"type":"ComputingCommandInfo","measure":"double","expression":"amount*2"}"""), log.readLines())
        // Dropping stock removes its folder, and the failed write to nosuch creates none.
        assertFalse(File(database, "stock").exists())
        assertFalse(File(database, "nosuch").exists())
        calls.create("stock")
        assertEquals("true", calls.write("stock", """[8,"Kiev","2024"]"""))
        val stockLog = File(database, "stock/commands_1.log")
        // The recreated stock starts a fresh commands_1.log holding its new row.
        calls.waitFor("the log of the new stock") { stockLog.exists() && stockLog.readText().contains("""[8,"Kiev","2024"]""") }
    }

    @Test
    fun `the plugins list loads both constructor forms and skips disabled and missing entries`() {
        // SamplePlugin prints only on its first collecting event, so the test waits for that line.
        calls.waitFor("a collecting event of the sample plugin") { olap.log.readText().contains("sample plugin collecting") }
        val log = olap.log.readText()
        listOf("plugin enabled : kd.bos.olap.SamplePlugin\n", "plugin enabled : kd.bos.olap.SamplePropertiesPlugin\n",
            "sample plugin tag: blue", "plugin disabled: kd.bos.olap.OffPlugin\n", "plugin error   : kd.bos.olap.NoSuchPlugin . not found jar file.")
            .forEach { assertTrue(log.contains(it), it) }
    }

    @Test
    fun `settings changed in web_xml take effect at the next collecting event`() {
        calls.create("big")
        calls.write("big", *Array(1100) { """[$it,"c$it","2020"]""" })
        // The values are written into web.xml while the server runs.
        mapOf("computingTimeOut" to "0", "defaultWorkerCount" to "3", "retainDays" to "9", "minRetainFiles" to "2").forEach(olap::setParam)
        // Waits for the reload line of minRetainFiles, then expects the other three lines in the
        // form "old -> new".
        calls.waitFor("the reload") { reloaded("minRetainFiles", "30 -> 2") }
        assertTrue(reloaded("computingTimeOut", "600 -> 0") && reloaded("defaultWorkerCount", "4 -> 3") && reloaded("retainDays", "30 -> 9"))
        // With computingTimeOut at 0, computing over the 1,100 rows of big is reported as
        // cancelled or timed out.
        assertTrue(calls.computing("big", "amount+1").contains("the command was cancelled or timed out"))
        olap.setParam("computingTimeOut", "600")
        calls.waitFor("the second reload") { reloaded("computingTimeOut", "0 -> 600") }
        assertEquals("true", calls.computing("big", "amount+1"))
    }

    /**
     * "updated?" matches both update and updated, and \W+ allows any separator between the name
     * and the change.
     */
    private fun reloaded(name: String, change: String) = Regex("web.xml had been updated? $name\\W+$change").containsMatchIn(olap.log.readText())

    /** Puts the sample plugins into a jar in lib/ and their `plugin-tag` property into web.xml. */
    private fun addSamplePlugins(root: File) {
        // The folder that holds this test's compiled classes.
        val classes = File(SamplePlugin::class.java.protectionDomain.codeSource.location.toURI())
        // The jar goes into the lib folder under the folder named in bin/version.
        val jar = File(root, File(root, "bin/version").readText().trim() + "/lib/sample-plugins.jar")
        JarOutputStream(jar.outputStream()).use { out ->
            File(classes, "kd/bos/olap").listFiles { f -> f.name.startsWith("Sample") }!!.forEach {
                out.putNextEntry(JarEntry("kd/bos/olap/" + it.name))
                out.write(it.readBytes())
            }
        }
        val webXml = File(root, "conf/web.xml")
        // setParam only replaces parameters that already exist, so plugin-tag is added by
        // inserting a context-param before the first listener element.
        webXml.writeText(webXml.readText().replaceFirst("<listener>",
            "<context-param><param-name>plugin-tag</param-name><param-value>blue</param-value></context-param>\n    <listener>"))
    }
}
