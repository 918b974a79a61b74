package kd.bos.olap.logTrace

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CommandLogTest {
    @Test
    fun `an overlong command keeps its head and its last 32 characters`() {
        // Checks that CommandLog caps commandStr at 10 * 1024 characters and that toString emits
        // its fields as JSON in a fixed order.
        val log = CommandLog("sales", "2026-01-01 00:00:00", 0.5f, "true")
        val limit = "a".repeat(10 * 1024)
        log.commandStr = limit
        assertEquals(limit, log.commandStr)
        // This string is 10208 + 100 + 32 = 10340 characters; the 10208-character head and the
        // 32-character tail survive around " ... ", and the 100 middle characters are dropped.
        log.commandStr = "h".repeat(10 * 1024 - 32) + "x".repeat(100) + "t".repeat(32)
        assertEquals("h".repeat(10 * 1024 - 32) + " ... " + "t".repeat(32), log.commandStr)
        assertTrue(log.toString().startsWith("""{"cubeName":"sales","startDate":"2026-01-01 00:00:00","spendTime":0.5,"returnStr":"true","commandStr":"hhh"""))
    }
}
