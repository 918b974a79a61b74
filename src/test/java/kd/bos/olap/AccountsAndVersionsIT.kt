/*
 * Starts a real server process and drives it over HTTP. The first case seeds an old-style
 * shiro.ini and web.xml, checks that start-up rewrites them, then walks the admin and user account
 * calls. The second lists and zips files, installs an upgrade package, switches the running server
 * to it, deletes the old version and shuts the server down. Credentials go as the Authorization
 * value returned by login or initAdmin.
 */
package kd.bos.olap

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kd.bos.olap.OlapProcess.Companion.hash
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AccountsAndVersionsIT {
    /**
     * The old shiro filter setup, inserted into web.xml so the start-up upgrade has something to
     * remove.
     */
    private val shiroBlock = """
        |    <!-- shiro config start-->
        |    <listener>
        |        <listener-class>org.apache.shiro.web.env.EnvironmentLoaderListener</listener-class>
        |    </listener>
        |    <filter>
        |        <filter-name>ShiroFilter</filter-name>
        |        <filter-class>org.apache.shiro.web.servlet.ShiroFilter</filter-class>
        |    </filter>
        |    <filter-mapping>
        |        <filter-name>ShiroFilter</filter-name>
        |        <url-pattern>/*</url-pattern>
        |    </filter-mapping>
        |    <!-- shiro config end -->
        |""".trimMargin()

    /**
     * auth becomes the Authorization header, extra headers follow it, and the body defaults to
     * empty.
     */
    private fun OlapProcess.call(path: String, auth: String, vararg headers: Pair<String, String>, body: ByteArray = ByteArray(0)) =
        post(path, body, mapOf("Authorization" to auth, *headers))

    @Test
    fun `an old shiro ini is upgraded at start, then the admin manages accounts that log in with their roles`() {
        val hashed = hash("erin", "Erin1234")
        // The lambda prepares conf files before start. admin and bob have plain passwords, erin an
        // already hashed one, and the [main] and [urls] sections are in the old form.
        OlapProcess { olap ->
            File(olap.root, "conf/shiro.ini").writeText(
                "[main]\nauthcBasic.enabled = true\n\n[users]\nadmin = Admin1234,admin\nbob = Bob12345,reader\nerin = $hashed,reader\n\n" +
                    "[roles]\nadmin = *\nreader = cube:query, cube:isReady\n\n[urls]\n/services/** = authcBasic\n")
            val webXml = File(olap.root, "conf/web.xml")
            // replaceFirst puts the block in front of the first four-space-indented listener only.
            webXml.writeText(webXml.readText().replaceFirst("    <listener>", shiroBlock + "    <listener>"))
        }.use { olap ->
            olap.start()
            assertFalse(File(olap.root, "conf/web.xml").readText().contains("shiro"))
            val ini = File(olap.root, "conf/shiro.ini").readText()
            // After the upgrade the ini keeps no [main], no [urls] and no plain password for bob.
            // erin's hashed line stays as written, and an autoProxy role is added.
            assertFalse(ini.contains("[main]") || ini.contains("[urls]") || ini.contains("Bob12345"), ini)
            assertTrue(ini.contains("erin = $hashed,reader") && ini.contains("autoProxy = cube:autoProxy"), ini)
            val admin = olap.login("admin", "Admin1234")
            // bob still logs in with his old plain password after his entry was rewritten.
            assertEquals("true", olap.call("dbmanage/isReady", olap.login("bob", "Bob12345")).text)

            // Passwords are sent as hash(name, pw). roles is one role name or empty.
            fun add(name: String, pw: String, roles: String) = olap.call("account/addNormalAccount", admin,
                "newUserName" to name, "newPassword" to hash(name, pw), "roles" to roles).text
            assertEquals("true", add("carol", "Carol123", "reader"))
            assertEquals("true", add("dave", "Dave1234", ""))
            // A duplicate name and an unknown role are refused in the answer text.
            assertTrue(add("carol", "Carol123", "reader").contains("The account carol already exists"))
            assertTrue(add("frank", "Frank123", "writer").contains("The role writer does not exist"))
            // Only normal accounts are listed, so admin and autoProxy are absent; dave's role
            // string is empty.
            assertEquals("""{"bob":"reader","carol":"reader","dave":"","erin":"reader"}""",
                olap.call("account/getNormalAccount", admin).text.let { sortedJson(it) })

            val carol = olap.login("carol", "Carol123")
            assertEquals("true", olap.call("dbmanage/isReady", carol).text)
            // dave has no role, so even isReady is refused. carol is not admin, so listing
            // accounts is refused.
            assertTrue(olap.call("dbmanage/isReady", olap.login("dave", "Dave1234")).text.contains("no permission"))
            assertTrue(olap.call("account/getNormalAccount", carol).text.contains("Only the admin"))
            // A user changes their own password by giving the old one, hashed like the new one.
            olap.call("account/modifyPassword", carol, "oldPassword" to hash("carol", "Carol123"), "newPassword" to hash("carol", "Carol999"))
            olap.login("carol", "Carol999")

            assertEquals("true", olap.call("account/modifyNormalAccountRoles", admin, "normalUserName" to "dave", "newRoles" to "reader").text)
            assertEquals("true", olap.call("account/modifyNormalAccountPassword", admin, "normalUserName" to "dave", "newPassword" to hash("dave", "Dave9999")).text)
            assertEquals("true", olap.call("dbmanage/isReady", olap.login("dave", "Dave9999")).text)
            assertTrue(olap.call("account/modifyNormalAccountPassword", admin, "normalUserName" to "nobody", "newPassword" to hash("nobody", "Nobody12"))
                .text.contains("The account nobody does not exist"))
            // After the delete, bob is gone from the list and a login with his password answers
            // 500.
            assertEquals("true", olap.call("account/deleteNormalAccount", admin, "deleteUserName" to "bob").text)
            assertFalse(olap.call("account/getNormalAccount", admin).text.contains("bob"))
            assertEquals(500, olap.post("account/login", "", mapOf("userName" to "bob", "password" to "Bob12345")).status)
        }
    }

    /**
     * Orders the top-level entries of a flat JSON object so map order does not matter, e.g.
     * {"b":"x","a":""} becomes {"a":"","b":"x"}. This holds only while no key or value contains a
     * comma.
     */
    private fun sortedJson(json: String) = json.trim('{', '}').split(",").sorted().joinToString(",", "{", "}")

    @Test
    fun `program files are listed and zipped, a new version is installed and switched to, the old one deleted, and close stops the server`() {
        OlapProcess().use { olap ->
            olap.start()
            val admin = olap.initAdmin()
            for (cube in listOf("sales", "stock"))
                olap.call("httpolap/updateMetadata", admin, "Content-Type" to "application/json",
                    body = """{"metadataType":"Cube","action":"create","name":"$cube","dimensions":["city"],"measures":["amount"]}""".toByteArray())
            fun tree(dir: String) = olap.call("dbmanage/fileTree", admin, body = dir.toByteArray()).text
            // Paths in the file tree JSON come with / escaped as \/. An empty path lists both top
            // folders, program and database.
            assertTrue(tree("").let { it.contains(""""path":"program"""") && it.contains(""""path":"database"""") })
            assertTrue(tree("database").let { it.contains("database\\/sales") && it.contains("database\\/stock") })
            assertTrue(tree("program/conf").contains("program\\/conf\\/shiro.ini"))
            // A path that climbs out with .. is refused by message.
            assertTrue(tree("database/../conf").contains("database/../conf is outside the readable folders"))
            // The download zips a cube folder and a single file. The zip's top-level names are the
            // last parts of the requested paths.
            val zip = olap.call("dbmanage/download", admin, "Content-Type" to "application/json",
                body = """["database/sales","program/conf/web.xml"]""".toByteArray())
            assertTrue(zip.headers["Content-Disposition"]!![0].startsWith("attachment;filename=sales_"))
            assertEquals(setOf("sales", "web.xml"), entries(zip.body).keys.map { it.substringBefore('/') }.toSet())
            // A plain GET with no Authorization header, so runtime info is readable without
            // logging in.
            val info = URL("http://127.0.0.1:${olap.port}/bos-olap-webserver/services/dbmanage/getRuntimeInfo").readText()
            assertTrue(info.contains(""""rootPath":"${olap.root.path}"""") && info.contains(""""version":"1.0.0""""), info)

            fun versions() = olap.post("dbmanage/getVersionList").text
            assertEquals("""{"currentVersion":"1.0.0"}""", versions())
            // An empty key and "." are both refused. web.xml still being there shows the refused
            // deletes removed nothing.
            for (key in listOf("", "."))
                assertTrue(olap.call("dbmanage/deleteVersion", admin, "versionKey" to key).text.contains("Invalid versionKey"))
            assertTrue(File(olap.root, "conf/web.xml").exists())
            // withVersion = false writes the version to bin/start.sh instead, so the package lacks
            // bin/version.
            val bad = olap.call("dbmanage/upgradeServer", admin, body = upgradePackage(olap.root, "1.0.1", withVersion = false))
            assertTrue(bad.text.contains("The upgrade package lacks bin/version"), bad.text)
            assertEquals("true", olap.call("dbmanage/upgradeServer", admin, body = upgradePackage(olap.root, "1.0.1")).text)
            assertEquals("""{"otherVersions":"1.0.1","currentVersion":"1.0.0"}""", versions())

            val pidFile = File(olap.root, "bin/pid")
            // The switch restarts the server as another process. Its pid is read from bin/pid, and
            // the finally destroys that process if the run ends before close.
            try {
                assertEquals("true", olap.call("dbmanage/switchVersion", admin, "versionKey" to "1.0.1").text)
                val deadline = System.currentTimeMillis() + 60_000
                // Calls fail while the server restarts, so an error counts as not yet switched.
                // After 60 s the check fails with upgrade.log as its message.
                while (runCatching { versions() }.getOrNull() != """{"otherVersions":"1.0.0","currentVersion":"1.0.1"}""") {
                    check(System.currentTimeMillis() < deadline) { File(olap.root, "upgrade.log").readText() }
                    Thread.sleep(300)
                }
                assertEquals("1.0.1", File(olap.root, "bin/version").readText().trim())
                // Once 1.0.1 runs, the former version 1.0.0 can be deleted and is gone from the
                // list.
                assertEquals("true", olap.call("dbmanage/deleteVersion", admin, "versionKey" to "1.0.0").text)
                assertEquals("""{"currentVersion":"1.0.1"}""", versions())
                val server = ProcessHandle.of(pidFile.readText().trim().toLong()).get()
                // close stops the server process itself; the wait for it to exit is at most 30 s.
                assertEquals("true", olap.call("dbmanage/close", admin).text)
                server.onExit().get(30, TimeUnit.SECONDS)
            } finally {
                ProcessHandle.of(pidFile.readText().trim().toLong()).ifPresent { it.destroy() }
            }
        }
    }

    /**
     * Reads a whole zip into entry name to bytes. generateSequence ends at the first null entry,
     * and folder entries map to empty arrays.
     */
    private fun entries(zip: ByteArray): Map<String, ByteArray> {
        val result = mutableMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(zip)).use { z ->
            generateSequence { z.nextEntry }.forEach { result[it.name] = z.readBytes() }
        }
        return result
    }

    /** conf/, bin/version and the version folder with the running lib/, whose jar says [version]. */
    private fun upgradePackage(root: File, version: String, withVersion: Boolean = true): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.setLevel(0)
            fun put(name: String, bytes: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
            put("conf/web.xml", File(root, "conf/web.xml").readBytes())
            // The bytes are the same either way; only the entry name decides whether bin/version
            // is present.
            put(if (withVersion) "bin/version" else "bin/start.sh", "$version\n".toByteArray())
            File(root, "1.0.0/lib").listFiles()!!.forEach { jar ->
                var bytes = jar.readBytes()
                // The webserver jar is rebuilt with common/version.properties set to the new
                // version, e.g. version=1.0.1, so the new install reports that version. Its other
                // entries, and every other jar, are copied unchanged under the version's lib
                // folder.
                if (jar.name.startsWith("bos-olap-webserver")) {
                    val copy = ByteArrayOutputStream()
                    ZipOutputStream(copy).use { target ->
                        entries(bytes).forEach { (name, data) ->
                            target.putNextEntry(ZipEntry(name))
                            target.write(if (name.endsWith("common/version.properties")) "version=$version\n".toByteArray() else data)
                        }
                    }
                    bytes = copy.toByteArray()
                }
                put("$version/lib/${jar.name}", bytes)
            }
        }
        return out.toByteArray()
    }
}
