/*
 * Runs BackupFlow rounds against a live OlapServer over a temp folder. The cube helper creates a
 * cube with one dimension and one measure and writes one row per requested write. version.dat in
 * the backup folder maps each cube to a stored version, and a round backs up only the cubes whose
 * version differs from it. The tests also cover a failing round, cleaning of old backups, and a
 * copy command run through the shell. minRetainFiles and retainDays are shared companion settings,
 * so clean resets them after each test.
 */
package kd.bos.olap.schedule

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.server.OlapSession
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BackupFlowTest {
    private val root: File = Files.createTempDirectory("flow").toFile()
    private val database = File(root, "database").path
    private val server = OlapServer(database, true, 0)
    private val backup = File(root, "backup")

    @AfterTest
    fun clean() {
        server.close()
        BackupFlow.resetMinRetainFiles()
        BackupFlow.resetRetainDays()
        root.deleteRecursively()
    }

    private fun cube(name: String, writes: Int) {
        server.updateMetadata(MetadataCommandInfo().apply { action = CommandTypes.create; this.name = name; dimensions = listOf("city"); measures = listOf("amount") }, OlapSession(name))
        repeat(writes) { write(name) }
    }

    /**
     * One row: amount 1 for city "Oslo"; a cube's version is expected to rise by one with each
     * write.
     */
    private fun write(name: String) = server.write(SaveCommandInfo(listOf("amount"), listOf("city")), "[1,\"Oslo\"]".reader().buffered(), OlapSession(name))

    private fun versionDat() = File(backup, "version.dat").readText()

    /**
     * A missing cube folder counts as no backups.
     */
    private fun backedUp(name: String) = File(backup, name).list()?.toList() ?: emptyList()

    @Test
    fun `version_dat decides which cubes a round backs up and close marks them`() {
        cube("a", 1); cube("b", 1); cube("c", 0)
        backup.mkdirs()
        // After one write a is at version 1, matching this entry, so it is skipped; b at version 1
        // has no entry and is backed up.
        File(backup, "version.dat").writeText("""{"a":"1"}""")
        val flow = BackupFlow(server, database, null, 1, TimeUnit.SECONDS)
        flow.run()
        // a is at its stored version; c has no entry and is at version 0
        assertEquals(listOf(0, 1, 0), listOf("a", "b", "c").map { backedUp(it).size })
        assertEquals("""{"a":"1","b":"1"}""", versionDat())
        write("a")
        flow.close()
        // close rewrites an entry for every cube: a, written once more after the round, becomes
        // "-2", and b and c become "0".
        assertEquals("""{"a":"-2","b":"0","c":"0"}""", versionDat())

        // without version.dat every cube is backed up on the first round, c too
        backup.deleteRecursively()
        // With no version.dat, every cube is backed up, and the versions a 2, b 1 and c 0 are
        // recorded.
        BackupFlow(server, database, null, 1, TimeUnit.SECONDS).run()
        assertEquals(listOf(1, 1, 1), listOf("a", "b", "c").map { backedUp(it).size })
        assertEquals("""{"a":"2","b":"1","c":"0"}""", versionDat())
    }

    @Test
    fun `a cube whose backup file cannot be made gets a health report that blocks writes, and the round goes on`() {
        cube("a", 1); cube("b", 1)
        val flow = BackupFlow(server, database, null, 1, TimeUnit.SECONDS)
        flow.run()
        write("a"); write("b")
        // With the backup folder removed, the test expects the backup files of the second round
        // not to be creatable.
        backup.deleteRecursively()
        flow.run()
        // Both a and b must reject writes, which shows the round went on after the failure on a.
        for (name in listOf("a", "b")) assertFailsWith<RuntimeException>(name) { write(name) }
    }

    @Test
    fun `cleaning keeps minRetainFiles files and the files younger than retainDays`() {
        cube("a", 1)
        BackupFlow.minRetainFiles = 2
        BackupFlow.retainDays = 7
        // The extra minute keeps each file clearly past its day boundary.
        fun old(path: String, days: Int) = File(backup, path).apply { parentFile.mkdirs(); writeText("x") }
            .setLastModified(System.currentTimeMillis() - days * 86_400_000L - 60_000)
        old("a/a-20200101000000.backup", 10)
        old("a/a-20200102000000.backup", 5)
        old("a/a-20200103000000.backup", 4)
        old("a/notes.txt", 20)
        old("gone/gone-20200101000000.backup", 30)
        BackupFlow(server, database, null, 1, TimeUnit.SECONDS).run()
        // of the 4 backups of a, the 2 oldest may go, but only the one older than 7 days does
        val left = backedUp("a").sorted()
        assertEquals(listOf("a-20200102000000.backup", "a-20200103000000.backup"), left.take(2))
        // The list holds 4 entries: the two kept old backups, the backup this round made, and
        // notes.txt, which sorts last and is not a backup, so it stays.
        assertEquals(listOf(4, "notes.txt"), listOf(left.size, left.last()))
        // Folders of cubes that are not in the database are left untouched.
        assertEquals(listOf("gone-20200101000000.backup"), backedUp("gone"))
    }

    @Test
    fun `the copy command runs through the shell with the relative path quoted`() {
        // The quote, the $HOME and the space would break or expand in an unquoted shell argument.
        val name = "it's \$HOME a"
        cube(name, 1)
        val copies = File(root, "copies")
        // Each %s is filled with the quoted path of the backup relative to the backup folder, that
        // is cube/file.
        val command = "mkdir -p $copies && cp -r $backup/%s $copies/%s"
        BackupFlow(server, database, command, 1, TimeUnit.SECONDS).run()
        val file = backedUp(name).single()
        assertTrue(file.startsWith("$name-"), file)
        // Equal contents show the shell copied exactly the named file, with $HOME not expanded.
        assertEquals(File(backup, "$name/$file").readText(), File(copies, "$name/$file").readText())
    }
}
