/*
 * Checks master/slave replication between two servers on loopback: a slave with an extra autoProxy
 * user and a master aimed at it. The test then checks the replication status both report, waits
 * for new cubes to reach the slave, and checks that a recovery on the master is copied there.
 * Finally it promotes the slave and checks that the master's next recovery fails on both sides.
 * Both servers are closed by nested use blocks, the master first.
 */
package kd.bos.olap

import java.io.File
import kd.bos.olap.tools.OlapSecurityManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MasterSlaveIT {
    @Test
    fun `a master pushes its auto backups and recoveries to its slave`() {
        // The role is written into conf/web.xml before start, so the server reads it at launch.
        OlapProcess { it.setParam("masterSlaveRole", "slave") }.use { slave ->
            // the slave's autoProxy role may drop and recover cubes (README)
            val key = OlapSecurityManager.getEncryptionKey("autoProxy", OlapSecurityManager.AUTOPROXY_PASSWORD)
            // shiro.ini is edited before the slave starts, so the new user and role are loaded
            // with the rest of the realm.
            val shiroIni = File(slave.root, "conf/shiro.ini")
            // Adds an autoProxy user after the admin line, with the derived key as its password
            // and roles reader and autoProxy, and appends a role line with three cube permissions.
            // If the admin line were absent, the replace would change nothing and only the role
            // line would be added.
            shiroIni.writeText(shiroIni.readText().replace("admin = ,admin", "admin = ,admin\nautoProxy = $key,reader,autoProxy") +
                "autoProxy = cube:autoProxy, cube:updateMetadata, cube:recovery\n")
            // The Authorization value from the slave is used for every call on both servers below.
            val admin = slave.start().initAdmin()
            OlapProcess {
                // adverseIP names the slave's loopback port as the peer the master pushes to.
                it.setParam("masterSlaveRole", "master"); it.setParam("adverseIP", "127.0.0.1:${slave.port}")
                // An interval of 1 with timeUnit second makes the master's schedule run every
                // second, so the waits below end quickly.
                it.setParam("interval", "1"); it.setParam("timeUnit", "second")
            }.use { master ->
                master.start().initAdmin()
                // The master lists the slave as its single node, and the display info counts it as
                // slave1.
                assertEquals("""{"nodes":["127.0.0.1:${slave.port}"],"status":"Master"}""", master.call(admin, "dbmanage/getReplicationStatus").text)
                assertEquals("""{"slaveNum":{"first":"1","second":["slave1 > 127.0.0.1:${slave.port}"]}}""", master.call(admin, "dbmanage/getReplicationDisplayInfo").text)
                assertEquals("""{"status":"Slave"}""", slave.call(admin, "dbmanage/getReplicationStatus").text)

                master.createCube(admin, "sales", """[10,"Paris","2020"]""", """[20,"Rome","2021"]""")
                master.createCube(admin, "stock", """[7,"Bern","2022"]""")
                for (cube in listOf("sales", "stock")) {
                    val rows = master.rows(admin, cube)
                    // Polls until the slave's structure names the cube and its rows equal the
                    // master's rows read just before.
                    waitFor("$cube on the slave") { slave.call(admin, "dbmanage/dbstructure").text.contains("\"$cube\"") && slave.rows(admin, cube) == rows }
                }

                // With auto backups closed, the lines below show that a recovery still reaches the
                // slave.
                assertEquals("true", master.call(admin, "dbmanage/closeAutoBackup").text)
                val backup = master.call(admin, "httpolap/backup", "", "cubeName" to "sales").body
                // Restores the sales backup on the master as a new cube, restored.
                assertEquals("true", master.recover(admin, "restored", backup).text)
                // The slave holds restored with the same rows as the master's sales.
                assertEquals(master.rows(admin, "sales"), slave.rows(admin, "restored"))
                assertEquals(master.rows(admin, "sales"), master.rows(admin, "restored"))

                // a slave switched to master refuses the push, and the master names it and restores nothing
                assertEquals("true", slave.call(admin, "dbmanage/switchToMaster").text)
                assertEquals("""{"status":"Master"}""", slave.call(admin, "dbmanage/getReplicationStatus").text)
                val refused = master.recover(admin, "restored2", backup)
                // The refused push makes the master's recover answer with HTTP 500.
                assertEquals(500, refused.status)
                assertTrue(refused.text.contains("recovery of restored2 on 127.0.0.1:${slave.port} failed"), refused.text)
                // The failed push also leaves the master without restored2.
                assertTrue(!master.call(admin, "dbmanage/dbstructure").text.contains("restored2"))
            }
        }
    }
}
