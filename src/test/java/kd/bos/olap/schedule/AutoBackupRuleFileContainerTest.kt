/*
 * Checks that AutoBackupRuleFileContainer persists its backup rules in ruleList.json under its
 * folder and reads them back in a new container, that deletion is by job name, and that it holds
 * at most 20 rules. Each test reuses one temp folder and deletes it at the end.
 */
package kd.bos.olap.schedule

import java.io.File
import java.nio.file.Files
import kd.bos.olapServer.replication.BackupType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class AutoBackupRuleFileContainerTest {
    private val conf: File = Files.createTempDirectory("rules").toFile()

    /**
     * Rules are compared by job name, backup type and cron expression only, because the times
     * shown change with the clock.
     */
    private fun rules(container: AutoBackupRuleFileContainer) =
        container.getAutoBackupRuleList().map { Triple(it.jobName, it.backupType, it.rule) }

    @Test
    fun `rules are kept in ruleList_json and scheduled again by the next container`() {
        val first = AutoBackupRuleFileContainer(conf.path)
        first.addAutoBackupRule(BackupType.Full, "0 0 3 * * ?")
        Thread.sleep(5)
        first.addAutoBackupRule(BackupType.Increment, "0 30 1 ? * MON")
        val shown = first.getAutoBackupRuleList()
        // No rule has run yet, so every preTime is empty.
        assertEquals(listOf("", ""), shown.map { it.preTime })
        // The cron "0 0 3 * * ?" fires daily at 03:00, so its next time ends with that clock time.
        assertTrue(shown.first { it.backupType == BackupType.Full }.nextTime.endsWith(" 03:00:00"), shown[0].nextTime)
        val added = rules(first)
        // The check after close reads the file, so close is expected to have written the added
        // rules to disk.
        first.close()
        assertTrue(File(conf, "ruleList.json").readText().contains("0 30 1 ? * MON"))

        val second = AutoBackupRuleFileContainer(conf.path)
        assertEquals(added, rules(second))
        // A rule is deleted by its job name; the third container then holds only the second rule.
        second.deleteAutoBackupRule(added[0].first)
        second.close()

        val third = AutoBackupRuleFileContainer(conf.path)
        assertEquals(added.drop(1), rules(third))
        third.close()
        conf.deleteRecursively()
    }

    @Test
    fun `at most 20 rules, and a deleted rule makes room for another`() {
        val container = AutoBackupRuleFileContainer(conf.path)
        repeat(20) { container.addAutoBackupRule(BackupType.Full, "0 0 3 * * ?") }
        // The 21st rule is refused; deleting one below frees a slot, so the count returns to
        // exactly 20.
        assertFailsWith<RuntimeException> { container.addAutoBackupRule(BackupType.Full, "0 0 3 * * ?") }
        container.deleteAutoBackupRule(rules(container)[0].first)
        container.addAutoBackupRule(BackupType.Full, "0 0 4 * * ?")
        assertEquals(20, rules(container).size)
        container.close()
        conf.deleteRecursively()
    }
}
