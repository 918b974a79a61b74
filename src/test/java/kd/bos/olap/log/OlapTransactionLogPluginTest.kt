/*
 * Exercises a per-cube transaction log plugin over a temp database folder. It writes one streamed
 * data record and 1000 computing commands to cube "sales", plus one write to a name the workspace
 * context does not accept. It then expects the log to have rolled into a gzipped first file and a
 * plain second one, and no folder to exist for the refused name. Reading from an id is expected to
 * give the lines from that id on, and SeqLogSetting.parseLogLine splits each line into its id and
 * its data.
 */
package kd.bos.olap.log

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kd.bos.olapServer.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer.backup.sequenceLog.SeqLogSetting
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class OlapTransactionLogPluginTest {
    @Test
    fun `the log of a cube rolls into gzipped files and reads on from an id`() {
        val database = Files.createTempDirectory("database").toFile()
        val sales = File(database, "sales").apply { mkdir() }
        // The context's predicate decides which names count as cubes; "gone" passes it but has no
        // folder, so getOrCreateCubePlugin is expected to fail with an IOException naming the
        // folder.
        val plugin = OlapTransactionLogPlugin(database.path, OlapWorkspacePluginContext { it == "sales" || it == "gone" })
        try {
            val body = "{\"measures\":[\"amount\"]}\n[1]\n"
            // The body holds two newlines, which formatLogLine escapes so that the record fits on
            // one line; parsing restores the exact body.
            plugin.write("sales", 1, BigStreamCache(database).apply { copy(ByteArrayInputStream(body.toByteArray())) })
            for (id in 2L..1001L) plugin.write("sales", id, ComputingCommandInfo("m", "$id"))
            plugin.write("stock", 5, "not a cube of the engine")
            assertEquals(listOf("commands_1.logz", "commands_2.log"), sales.list()!!.sorted())
            assertFalse(File(database, "stock").exists())
            assertEquals("The cube folder ${File(database, "gone")} does not exist",
                assertFailsWith<IOException> { plugin.getOrCreateCubePlugin("gone") }.message)
            val cubeLog = plugin.tryGetCubePlugin("sales")!!
            assertEquals(1L to body, cubeLog.read(1).use { SeqLogSetting.parseLogLine(it.next()) })
            // Starting at 999 yields 999, 1000 and 1001, all from the still-open second file.
            val tail = cubeLog.read(999).use { it.asSequence().map(SeqLogSetting::parseLogLine).toList() }
            assertEquals(listOf(999L, 1000L, 1001L), tail.map { it.first })
            // A command record stores the command as JSON, with a "type" field naming its class.
            assertEquals("""{"type":"ComputingCommandInfo","measure":"m","expression":"1001"}""", tail.last().second)
        } finally {
            plugin.close()
            database.deleteRecursively()
        }
    }
}
