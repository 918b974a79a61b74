/*
 * Wraps a started OlapProcess with the admin Authorization value, which is obtained once at
 * construction. Every helper posts through call, which adds that header and a Content-Type, and
 * returns the answer's text. Cubes made by create have dimensions city and year and measure
 * amount, so rows for write take the form [amount,"city","year"]. waitFor polls a condition and
 * puts the server log into its failure message.
 */
package kd.bos.olap

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

/** Calls of the transaction log, profile and trace tests on a started server, as admin ([auth]). */
internal class OlapCalls(val olap: OlapProcess) {
    /**
     * Runs initAdmin at construction, so the process must already be started.
     */
    val auth = olap.initAdmin()

    /**
     * Extra header pairs are added after the defaults, so a pair with the same key replaces
     * Authorization or Content-Type. The cube is named by a cubeName header.
     */
    fun call(path: String, body: String = "", vararg headers: Pair<String, String>, type: String = "text/plain") =
        olap.post(path, body, mapOf("Authorization" to auth, "Content-Type" to type) + headers)

    fun create(cube: String) = call("httpolap/updateMetadata", """{"metadataType":"Cube","action":"create","name":"$cube",
        "dimensions":["city","year"],"measures":["amount"]}""", "cubeName" to cube, type = "application/json").text

    /**
     * The body is a header line naming the measure and dimension order, then one row per line. For
     * example, write("s", "[1,\"a\",\"2020\"]") sends the header, a newline and that row; with no
     * rows only the header and its newline are sent.
     */
    fun write(cube: String, vararg rows: String) =
        call("httpolap/write", rows.joinToString("\n", """{"measures":["amount"],"dimensions":["city","year"]}""" + "\n"), "cubeName" to cube).text

    fun query(cube: String) = call("httpolap/query", """{"dimensions":["city"],"measures":["amount"]}""", "cubeName" to cube, type = "application/json").text

    fun computing(cube: String, expression: String) =
        call("httpolap/computing", """{"measure":"double","expression":"$expression"}""", "cubeName" to cube, type = "application/json").text

    fun json(path: String, vararg headers: Pair<String, String>): JsonNode = mapper.readTree(call(path, "", *headers).text)

    /** Waits up to 20 s for [check]. */
    fun waitFor(what: String, check: () -> Boolean) {
        // The check runs before the deadline is tested, so a check that passes late still
        // succeeds. On timeout, check throws IllegalStateException carrying the whole server log.
        val deadline = System.currentTimeMillis() + 20_000
        while (!check()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what:\n" + olap.log.readText() }
            Thread.sleep(50)
        }
    }

    companion object {
        /**
         * A single ObjectMapper is shared by all instances and by ProfileTraceIT.
         */
        val mapper = ObjectMapper()
    }
}
