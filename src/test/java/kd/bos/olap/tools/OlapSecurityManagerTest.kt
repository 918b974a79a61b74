/*
 * Checks OlapSecurityManager's account and password rules and its Basic authorization header round
 * trip.
 */
package kd.bos.olap.tools

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class OlapSecurityManagerTest {
    @Test
    fun `checkAccount takes 3 to 16 letters, digits, _ and - starting with a letter or digit`() {
        listOf("bob", "9ab", "user_name-16char").forEach { OlapSecurityManager.checkAccount(it) }
        // These are refused for being too short, starting with _ or -, having 17 characters, or
        // containing a space, a comma or a non-ASCII letter.
        for (name in listOf("ab", "_bob", "-bob", "user_name-17chars", "bo b", "bob,x", "böb"))
            assertFailsWith<RuntimeException>(name) { OlapSecurityManager.checkAccount(name) }
    }

    @Test
    fun `checkPassword takes 8 to 16 characters without spaces holding a lower-case, an upper-case letter and a digit`() {
        listOf("Abcdef12", "Abcdefgh12345678", "Ab1!@#\$%").forEach { OlapSecurityManager.checkPassword(it) }
        // These fail for having 7 characters, 17 characters, no upper-case letter, no lower-case
        // letter, no digit, or a space.
        for (password in listOf("Abcde12", "Abcdefgh123456789", "abcdef12", "ABCDEF12", "Abcdefgh", "Abcd ef12"))
            assertFailsWith<RuntimeException>(password) { OlapSecurityManager.checkPassword(password) }
    }

    @Test
    fun `a Basic header gives the user name up to the first colon and the password after it`() {
        // The password holds colons, so decoding must split only at the first one.
        val header = OlapSecurityManager.getBasicAuthorizationHeaderValue("bob", "Ab:cd:ef12")
        assertEquals("bob" to "Ab:cd:ef12", OlapSecurityManager.getUserNameAndPassWord(header))
    }
}
