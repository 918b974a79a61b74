/*
 * Checks a single server's start, stop, login and password reset. Each test runs its own fresh
 * OlapProcess, closed by use even when an assertion fails.
 */
package kd.bos.olap

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ServerStartIT {
    @Test
    fun `the started server answers isReady for admin and stops on TERM`() {
        OlapProcess().use { olap ->
            olap.start()
            assertTrue(olap.log.readText().contains("MDD port       : ${olap.port}"))
            val admin = olap.initAdmin()
            assertEquals("true", olap.post("dbmanage/isReady", "", mapOf("Authorization" to admin)).text)
            // Stopping explicitly lets the test read the shutdown line; the stop inside close then
            // returns 0.
            olap.stop()
            assertTrue(olap.log.readText().contains("MDD Server has stopped."))
        }
    }

    @Test
    fun `login refuses a wrong password`() {
        OlapProcess().use { olap ->
            olap.start()
            olap.initAdmin()
            val answer = olap.post("account/login", "", mapOf("userName" to "admin", "password" to "Wrong1234", "Content-Type" to "application/json"))
            // A wrong password gives HTTP 500 with the server's message.
            assertEquals(500, answer.status)
            assertTrue(answer.text.contains("Wrong user name or password"), answer.text)
        }
    }

    @Test
    fun `the reset tool stores a new admin password that passes checkPassword`() {
        OlapProcess().use { olap ->
            val output = olap.runTool("resetAdminPassword.sh", "Y\nshort\nReset1234\n")
            assertTrue(output.contains("The password must be 8 to 16 characters"), output)
            olap.start()
            // No initAdmin is needed, since the tool has already set admin's password.
            val admin = olap.login("admin", "Reset1234")
            assertEquals("true", olap.post("dbmanage/isReady", "", mapOf("Authorization" to admin)).text)
        }
    }
}
