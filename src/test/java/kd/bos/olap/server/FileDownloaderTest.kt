/*
 * Checks that FileDownloader exposes only its named roots, here "program" and "database". getFiles
 * lists the roots for an empty path; for a folder it lists rows of name, path and folder flag.
 * downloadFiles zips the listed entries into a stream. A path is resolved before it is checked, so
 * ".." cannot leave a root, and an invalid entry makes downloadFiles write nothing.
 */
package kd.bos.olap.server

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class FileDownloaderTest {
    @TempDir
    lateinit var dir: File

    private fun downloader(): FileDownloader {
        File(dir, "root/conf").mkdirs()
        File(dir, "root/conf/web.xml").writeText("<web-app/>")
        File(dir, "data/sales").mkdirs()
        File(dir, "data/sales/cube.json").writeText("{}")
        File(dir, "data2").mkdirs()
        File(dir, "secret.txt").writeText("secret")
        // data2 and secret.txt lie outside both roots; data2 shares the "data" prefix, and
        // root/conf/web.xml sits inside the program root.
        return FileDownloader.createFileDownloader(File(dir, "root").path, File(dir, "data").path)
    }

    @Test
    fun `getFiles lists the roots, then children under a root, and refuses other roots and paths that leave one`() {
        val files = downloader()
        // Roots are listed in the order they were added.
        assertEquals(listOf("program", "database"), files.getFiles("").map { it[0] })
        assertEquals(listOf("sales", "database/sales", "true"), files.getFiles("database").single().toList())
        assertEquals(listOf("web.xml", "program/conf/web.xml", "false"), files.getFiles("program/conf").single().toList())
        // "program/.." resolves to the parent folder, "database/../data2" to a sibling with a
        // shared prefix, and "database/../root" to a real root's folder reached through another
        // root; all four are refused.
        for (path in listOf("other", "program/..", "database/../data2", "database/../root"))
            assertEquals("$path is outside the readable folders", assertFailsWith<IOException> { files.getFiles(path) }.message)
        assertEquals("program/conf/web.xml is not a folder", assertFailsWith<IOException> { files.getFiles("program/conf/web.xml") }.message)
        // A root given as a path relative to the working directory is expected to resolve the same
        // way.
        val relative = FileDownloader().apply { addRoot("here", File(dir, "root").relativeTo(File("").absoluteFile).path) }
        assertEquals(listOf("conf", "here/conf", "true"), relative.getFiles("here").single().toList())
    }

    @Test
    fun `downloadFiles zips the files of the roots and refuses the whole list when one entry leaves its root`() {
        val files = downloader()
        val out = ByteArrayOutputStream()
        // Entry names are relative to the parent of each listed item, so the folder gives
        // sales/cube.json and the file gives just web.xml.
        files.downloadFiles(listOf("database/sales", "program/conf/web.xml"), out)
        val names = ZipInputStream(ByteArrayInputStream(out.toByteArray())).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertEquals(listOf("sales/cube.json", "web.xml"), names)

        val refused = ByteArrayOutputStream()
        for (path in listOf("program/../secret.txt", "database/../data2", "other/x"))
            assertEquals("$path is outside the readable folders",
                assertFailsWith<IOException> { files.downloadFiles(listOf("program/conf/web.xml", path), refused) }.message)
        // The valid first entry was not written either, so the whole list is checked before any
        // output.
        assertEquals(0, refused.size())
    }
}
