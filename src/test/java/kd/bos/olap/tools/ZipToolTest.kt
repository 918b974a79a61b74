/*
 * Checks ZipTool against archives built in memory: unzip creates folders and files and refuses
 * entries that leave the target, and zip names the archive from its source and destination. The
 * zip helper writes each file entry's own name as its content, so each read shows where that entry
 * landed.
 */
package kd.bos.olap.tools

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ZipToolTest {
    @TempDir
    lateinit var dir: File

    private fun zip(vararg entries: String): BufferedInputStream {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            entries.forEach { z.putNextEntry(ZipEntry(it)); if (!it.endsWith("/")) z.write(it.toByteArray()); z.closeEntry() }
        }
        return BufferedInputStream(ByteArrayInputStream(out.toByteArray()))
    }

    @Test
    fun `unzip makes the folders of nested entries and the folder entries`() {
        val target = File(dir, "target")
        // "conf/" is a folder entry, while the other two need their parent folders created first.
        ZipTool.unzip(zip("conf/", "bin/version", "1.0.1/lib/a.jar"), target.path)
        assertTrue(File(target, "conf").isDirectory)
        assertEquals("bin/version", File(target, "bin/version").readText())
        assertEquals("1.0.1/lib/a.jar", File(target, "1.0.1/lib/a.jar").readText())
    }

    @Test
    fun `zip names the archive after the source inside a destination folder, or after a bare destination name`() {
        val src = File(dir, "logs").apply { mkdirs(); File(this, "a.txt").writeText("a") }
        val out = File(dir, "out").apply { mkdir() }
        // When the destination is an existing folder, the archive is named after the source, and
        // its entries keep the source folder name as a prefix.
        val inFolder = ZipTool.zip(src.absolutePath, out.path)
        assertEquals(File(out, "logs.zip").path, inFolder)
        assertEquals(listOf("logs/a.txt"), ZipInputStream(File(inFolder).inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() })
        // When the destination is not a folder, ".zip" is appended and the name resolves against
        // the working directory, so the test deletes the file it made there.
        val bare = File(ZipTool.zip(src.path, "ziptool-test"))
        assertTrue(bare.delete())
        assertEquals(File("ziptool-test.zip").absoluteFile, bare)
    }

    @Test
    fun `unzip refuses an entry that leaves the target folder`() {
        val target = File(dir, "target")
        // The first name escapes directly, the second escapes once normalised, and the third
        // shares the "target" prefix without being inside it.
        for (name in listOf("../evil.txt", "a/../../evil.txt", "../target2/evil.txt"))
            assertEquals("Illegal zip entry: $name", assertFailsWith<IOException> { ZipTool.unzip(zip(name), target.path) }.message)
        // The refusal must come before anything is written outside the target.
        assertFalse(File(dir, "evil.txt").exists() || File(dir, "target2").exists())
    }
}
