/*
 * Covers cube backup and recovery on a started server, with top-level helpers other classes in the
 * package share: cube creation, row reads, hand-built multipart recoveries and a polling wait. The
 * first case goes through the three manual backup forms and their recoveries. The second runs the
 * timed schedule, the interval kept in web.xml, recovery from a local backup file, and cron rules
 * that outlast a restart.
 */
package kd.bos.olap

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Calls as admin (ClientVersion 2.1: errors come as 500 with a JSON body). */
internal fun OlapProcess.call(auth: String, path: String, body: Any = "", vararg headers: Pair<String, String>) =
    post(path, if (body is ByteArray) body else body.toString().toByteArray(),
        mapOf("Authorization" to auth, "ClientVersion" to "2.1", "Content-Type" to "application/json") + headers)

/**
 * Creates a cube with dimensions city and year and measure amount. It then writes rows given as
 * [amount,city,year] after one header line that names this order.
 */
internal fun OlapProcess.createCube(auth: String, name: String, vararg rows: String) {
    val create = """{"metadataType":"Cube","action":"create","name":"$name","dimensions":["city","year"],"measures":["amount"]}"""
    assertEquals("true", call(auth, "httpolap/updateMetadata", create, "cubeName" to name).text)
    val write = """{"measures":["amount"],"dimensions":["city","year"]}""" + rows.joinToString("") { "\n$it" }
    // The later Content-Type pair replaces call's JSON default, since adding to the map keeps the
    // last value per key.
    assertEquals("true", call(auth, "httpolap/write", write, "cubeName" to name, "Content-Type" to "text/plain").text)
}

/**
 * Query rows come one per line. Blank lines are dropped so the list compares directly with the
 * written rows.
 */
internal fun OlapProcess.rows(auth: String, cube: String) =
    call(auth, "httpolap/query", """{"dimensions":["city","year"],"measures":["amount"]}""", "cubeName" to cube).text.lines().filter { it.isNotBlank() }

/** A multipart recovery of [data] as [cube]; [parts] 1 leaves out the data part. */
internal fun OlapProcess.recover(auth: String, cube: String, data: ByteArray, parts: Int = 2): OlapProcess.Answer {
    // Each part opens with --boundary, carries its name as field and file name, and ends with
    // CRLF. A final --boundary-- closes the body.
    val b = "olapBoundary4"
    val part = { name: String, content: ByteArray -> "--$b\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"$name\"\r\n\r\n".toByteArray() + content + "\r\n".toByteArray() }
    val body = part("command", "{}".toByteArray()) + (if (parts == 2) part("data", data) else ByteArray(0)) + "--$b--\r\n".toByteArray()
    return call(auth, "httpolap/recovery", body, "cubeName" to cube, "Content-Type" to "multipart/form-data; boundary=$b")
}

/**
 * Parses a flat JSON string array, e.g. ["a","b"] to [a, b] and [] to an empty list. Names must
 * not contain commas or quotes.
 */
internal fun names(json: String) = json.trim('[', ']').split(',').map { it.trim('"') }.filter { it.isNotEmpty() }

/**
 * Polls every 300 ms and gives up with a timeout message after 30 s.
 */
internal fun waitFor(what: String, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!check()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(300)
    }
}

class BackupIT {
    private val sales = arrayOf("""[10,"Paris","2020"]""", """[20,"Rome","2021"]""")
    private val stock = arrayOf("""[7,"Bern","2022"]""")

    @Test
    fun `cubes backed up by backup, backup_v2 and backupOlap come back with their rows`() {
        OlapProcess().use { olap ->
            val admin = olap.start().initAdmin()
            olap.createCube(admin, "sales", *sales)
            olap.createCube(admin, "stock", *stock)

            val backup = olap.call(admin, "httpolap/backup", "", "cubeName" to "sales")
            // The backup answers with an attachment named cube-stamp.backup, where the stamp is 14
            // digits.
            assertTrue(Regex("attachment;filename=sales-\\d{14}\\.backup").matches(backup.headers["Content-Disposition"]!!.single()))
            // The backup body recovers under another name, giving a copy with the same rows.
            assertEquals("true", olap.recover(admin, "salesCopy", backup.body).text)
            assertEquals(sales.toList(), olap.rows(admin, "salesCopy"))
            val onePart = olap.recover(admin, "salesCopy2", backup.body, parts = 1)
            assertEquals(500, onePart.status)
            assertTrue(onePart.text.contains("Failed requirement"), onePart.text)

            // backup.v2 takes the target as typed JSON in the body. recovery.v2 takes the data as
            // the body and the command, with its source type, in a header.
            val backupV2 = olap.call(admin, "httpolap/backup.v2", """{"target":{"type":"DirectFile"}}""", "cubeName" to "stock")
            val command = """{"cubeName":"stockCopy","source":{"type":"DirectFile"}}"""
            assertEquals("true", olap.call(admin, "httpolap/recovery.v2", backupV2.body, "cubeName" to "stockCopy", "command" to command).text)
            assertEquals(stock.toList(), olap.rows(admin, "stockCopy"))
            val mistyped = """{"cubeName":"stockCopy2","source":{"type":"DirectFlie"}}"""
            // A misspelt type name that is not a registered subtype is answered with 400 by both
            // calls.
            assertEquals(400, olap.call(admin, "httpolap/backup.v2", """{"target":{"type":"DirectFlie"}}""", "cubeName" to "stock").status)
            assertEquals(400, olap.call(admin, "httpolap/recovery.v2", backupV2.body, "cubeName" to "stockCopy2", "command" to mistyped).status)

            assertEquals("true", olap.call(admin, "httpolap/backupOlap", "", "backupType" to "Full").text)
            // An unknown backup type surfaces as the enum lookup message.
            assertTrue(olap.call(admin, "httpolap/backupOlap", "", "backupType" to "Weekly").text.contains("No enum constant"))
            val history = names(olap.call(admin, "httpolap/getBackupHistory").text)
            // There is one full backup so far. Its folder name ends with -Full and is passed back
            // as backupFileDirPath.
            assertTrue(history.single().endsWith("-Full"), history.toString())
            val drop = """{"metadataType":"Cube","action":"drop","name":"sales"}"""
            assertEquals("true", olap.call(admin, "httpolap/updateMetadata", drop, "cubeName" to "sales").text)
            assertEquals("true", olap.call(admin, "httpolap/recoveryOlap", "", "backupFileDirPath" to history[0]).text)
            assertEquals(sales.toList(), olap.rows(admin, "sales"))
        }
    }

    @Test
    fun `the auto backup schedule backs up changed cubes and backup rules outlive a restart`() {
        // interval 1 with timeUnit second is set before start, so scheduled backups happen within
        // the wait.
        OlapProcess { it.setParam("interval", "1"); it.setParam("timeUnit", "second") }.use { olap ->
            val admin = olap.start().initAdmin()
            olap.createCube(admin, "sales", *sales)
            olap.createCube(admin, "stock", *stock)
            val versions = File(olap.root, "backup/version.dat")
            // A cube reaching "1" in version.dat is taken as the sign that it was backed up.
            waitFor("the schedule's backups") { versions.exists() && Regex("\"(sales|stock)\":\"1\"").findAll(versions.readText()).count() == 2 }
            val files = names(olap.call(admin, "dbmanage/getBackupFiles", "", "cubeName" to "sales").text)
            assertTrue(files.all { Regex("sales-\\d{14}\\.backup").matches(it) }, files.toString())

            val webXml = File(olap.root, "conf/web.xml")
            // Pairs the interval the API reports with the one stored in web.xml, so each change is
            // checked in both places.
            val interval = { olap.call(admin, "dbmanage/getAutoBackup").text to Regex("interval</param-name>\\s*<param-value>([^<]*)").find(webXml.readText())!!.groupValues[1] }
            assertEquals("1" to "1", interval())
            assertEquals("true", olap.call(admin, "dbmanage/refreshAutoBackup", "", "interval" to "3").text)
            assertEquals("3" to "3", interval())
            assertEquals("true", olap.call(admin, "dbmanage/closeAutoBackup").text)
            assertEquals("-1" to "-1", interval())

            // The Lima row is written after the backup files were listed, so restoring the newest
            // listed file removes it again. The 14-digit stamps sort by name in time order, so max
            // is the latest.
            olap.call(admin, "httpolap/write", "{\"measures\":[\"amount\"],\"dimensions\":[\"city\",\"year\"]}\n[5,\"Lima\",\"2024\"]", "cubeName" to "sales", "Content-Type" to "text/plain")
            assertEquals("false", olap.call(admin, "dbmanage/recoveryFromLocal", "nothere.backup", "cubeName" to "sales", "Content-Type" to "text/plain").text)
            assertEquals("true", olap.call(admin, "dbmanage/recoveryFromLocal", files.max(), "cubeName" to "sales", "Content-Type" to "text/plain").text)
            assertEquals(sales.toList(), olap.rows(admin, "sales"))

            assertEquals("true", olap.call(admin, "httpolap/addAutoBackupRule", "", "backupType" to "Full", "rule" to "0 0 3 * * ?").text)
            assertEquals(500, olap.call(admin, "httpolap/addAutoBackupRule", "", "backupType" to "Weekly", "rule" to "0 0 3 * * ?").status)
            // The cron rule fires daily at 03:00. preTime stays empty until the rule has run, and
            // nextTime ends in 03:00:00.
            val rule = Regex("""\[\{"jobName":"(BACKUP_JOB_\d+)","backupType":"Full","rule":"0 0 3 \* \* \?","preTime":"","nextTime":"[-\d]+ 03:00:00"}]""")
            val jobName = rule.matchEntire(olap.call(admin, "httpolap/getAutoBackupRuleList").text)!!.groupValues[1]
            // After the restart the same rule and job name come back. Once deleted,
            // conf/ruleList.json holds an empty list.
            olap.stop()
            olap.start()
            assertTrue(rule.matches(olap.call(admin, "httpolap/getAutoBackupRuleList").text))
            assertEquals("true", olap.call(admin, "httpolap/deleteAutoBackupRule", "", "jobName" to jobName).text)
            assertEquals("[]", olap.call(admin, "httpolap/getAutoBackupRuleList").text)
            assertEquals("""{"list":[]}""", File(olap.root, "conf/ruleList.json").readText())
        }
    }
}
