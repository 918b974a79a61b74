/*
 * Shares one server among four tests: profiles, live trace sockets, cancelling a running write and
 * the benchmark. PER_CLASS makes JUnit create one instance, so the server and the cubes sales and
 * stock are made once and a non-static AfterAll can close it. Trace is a WebSocket listener that
 * parses each complete text message into JSON and queues it for the assertions. The tests share
 * the cubes, so the running-write test compares stock rows before and after instead of against
 * fixed values.
 */
package kd.bos.olap

import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance

/** One server, without the transaction log, for the profile, the live trace, running commands and the benchmark. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProfileTraceIT {
    private val olap = OlapProcess { it.setParam("gcTime", "200") }.start()
    /**
     * The cubes are created once, before any test, on the shared server.
     */
    private val calls = OlapCalls(olap).apply { create("sales"); create("stock") }

    @AfterAll
    fun stop() = olap.close()

    @Test
    fun `the profile of a cube lists its commands from start to stop`() {
        val state = { cube: String -> calls.call("dbmanage/getProfileState", "", "cubeName" to cube).text }
        assertEquals("false", state("sales"))
        calls.call("dbmanage/startProfile", "", "cubeName" to "sales")
        // Profiling is per cube: starting it on sales leaves stock off.
        assertEquals("true" to "false", state("sales") to state("stock"))
        calls.write("sales", """[10,"Paris","2020"]""")
        calls.query("sales")
        calls.query("stock")
        calls.computing("sales", "amount*2")
        // The profile rows sit under command.data as arrays; column 10 holds the command type and
        // column 11 its id.
        val profile = { calls.json("dbmanage/getProfile", "cubeName" to "sales", "commandId" to "0")["command"]["data"] }
        // The query on stock is absent, so only commands of the profiled cube are recorded.
        assertEquals(listOf("cube:write", "cube:query", "cube:computing"), profile().map { it[10].asText() })
        val ids = profile().map { it[11].asText() }
        val writeId = ids[0]
        val command = { id: String -> calls.call("dbmanage/getProfileCommand", "", "cubeName" to "sales", "commandId" to id).text }
        assertEquals("""{"type":"SaveCommandInfo","measures":["amount"],"dimensions":["city","year"]}""", command(writeId))
        // An unknown command id answers with an empty body.
        assertEquals("", command("99999"))
        val csv = calls.call("dbmanage/exportProfile", "", "cubeName" to "sales", "commandId" to writeId, type = "application/json").text.lines()
        // The CSV begins with a UTF-8 byte order mark before the header.
        assertEquals("\uFEFFThread,Command type,Command id,Total time,Prepare time,Waiting for read lock,Computing," +
            "Waiting for write lock,Writing,Ending,Rows selected,Rows written", csv[0])
        // drop(1) skips the header and dropLast(1) skips the empty string that lines() yields
        // after the final newline; columns 1 and 2 match the profile's types and ids in order.
        assertEquals(listOf("cube:write", "cube:query", "cube:computing").zip(ids), csv.drop(1).dropLast(1).map { it.split(",").let { c -> c[1] to c[2] } })
        // csv[3] is the computing row (header, write, query, computing); none of its timing or
        // count columns from index 3 on is negative.
        assertTrue(csv[3].split(",").drop(3).none { it.startsWith("-") }, csv[3])
        calls.call("dbmanage/stopProfile", "", "cubeName" to "sales")
        assertEquals("false", state("sales"))
        calls.query("sales")
        // A query after stopProfile adds no row, so the profile keeps its 3 entries.
        assertEquals(3, profile().size())
    }

    @Test
    fun `a trace socket receives the commands of its cube while it is open`() {
        // Two sockets watch sales and one watches a cube that does not exist.
        val (a, b, other) = listOf("sales", "sales", "nosuch").map { Trace(it) }
        // Each poll sends a fresh query, so queries made before the server has registered the
        // sockets cannot leave the wait hanging.
        calls.waitFor("the trace sockets") { calls.query("sales"); a.received("SelectCommandInfo") && b.received("SelectCommandInfo") }
        calls.write("sales", """[7,"Lima","2020"]""")
        // The stock write must not reach the sales traces; the assertion below checks that the
        // first SaveCommandInfo each trace got names sales.
        calls.write("stock", """[8,"Kiev","2020"]""")
        for (trace in listOf(a, b)) {
            val log = trace.await("SaveCommandInfo")
            assertEquals(listOf("sales", "true"), listOf(log["cubeName"].asText(), log["returnStr"].asText()))
        }
        a.close()
        calls.computing("sales", "amount*2")
        b.await("ComputingCommandInfo")
        // After a is closed, only b receives the computing command.
        assertFalse(a.received("ComputingCommandInfo"))
        // The socket on the missing cube received nothing at all.
        assertTrue(other.messages.isEmpty())
        b.close()
        other.close()
        // a trace opened after the last one closed gets the cube's commands
        val again = Trace("sales")
        calls.waitFor("the trace opened again") { calls.query("sales"); again.received("SelectCommandInfo") }
        again.close()
    }

    @Test
    fun `a running write is listed until it is cancelled and ends with an error`() {
        val rowsBefore = calls.query("stock")
        val conn = URL("http://127.0.0.1:${olap.port}/bos-olap-webserver/services/httpolap/write").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // Chunked streaming sends the body as it is written, so the server starts the write while
        // the request is still open.
        conn.setChunkedStreamingMode(0)
        mapOf("Authorization" to calls.auth, "cubeName" to "stock", "Content-Type" to "text/plain").forEach(conn::setRequestProperty)
        val out = conn.outputStream
        out.write("{\"measures\":[\"amount\"],\"dimensions\":[\"city\",\"year\"]}\n[1,\"a\",\"2020\"]\n".toByteArray())
        out.flush()
        var running: JsonNode? = null
        // Polls until the write appears among stock's executing commands.
        calls.waitFor("the running write") { running = calls.json("dbmanage/getExecutingCommands", "cubeName" to "stock").firstOrNull(); running != null }
        assertEquals(0, calls.json("dbmanage/getExecutingCommands", "cubeName" to "sales").size())
        val id = running!!["id"].asText()
        val state = calls.json("dbmanage/getExecutingCommandState", "commandId" to id)
        assertEquals("Begin", state["state"].asText())
        assertTrue(state["commandStr"].asText().contains("SaveCommandInfo") && state["executeTime"].asLong() > 0)
        // Cancelling an unknown id answers with an empty body.
        assertEquals("", calls.call("dbmanage/cancelExecuting", "", "commandId" to "99999").text)
        calls.call("dbmanage/cancelExecuting", "", "commandId" to id)
        // Rows sent after the cancel still reach the server, but the response reports the
        // cancellation.
        repeat(1100) { out.write("[$it,\"c$it\",\"2021\"]\n".toByteArray()) }
        out.close()
        assertTrue(conn.inputStream.readBytes().decodeToString().contains("the command was cancelled or timed out"))
        // With no cubeName, the list covers all cubes, and it is now empty.
        assertEquals("[]", calls.call("dbmanage/getExecutingCommands").text)
        // Not even the first row of the cancelled write was kept.
        assertEquals(rowsBefore, calls.query("stock"))
    }

    @Test
    fun `the benchmark runs once at a time and leaves its timings`() {
        val state = { calls.json("dbmanage/getBenchmarkState") }
        // An id of -1 means no benchmark is running.
        assertEquals(-1, state()["id"].asLong())
        val run = thread { calls.call("dbmanage/runBenchmarkTask") }
        calls.waitFor("the running benchmark") { state()["commandStr"].asText() == """{"type":"benchmark.v1"}""" }
        // A second run started while the first is active answers with an empty body.
        assertEquals("", calls.call("dbmanage/runBenchmarkTask").text)
        run.join()
        assertEquals(-1, state()["id"].asLong())
        val data = OlapCalls.mapper.readTree(calls.call("dbmanage/getBenchmarkData").text)
        assertEquals(50000, data["rows"].asInt())
        assertTrue(listOf("writeMs", "queryMs", "computingMs").all { data[it].asLong() >= 0 })
        // The benchmark leaves no benchmark- folder behind in database.
        assertFalse(File(olap.root, "database").list()!!.any { it.startsWith("benchmark-") })
    }

    /** A client of the trace socket of [cube]; it keeps the messages it receives. */
    private inner class Trace(cube: String) : WebSocket.Listener {
        /**
         * A thread-safe queue, because the listener runs on HttpClient threads while the test
         * reads.
         */
        val messages = LinkedBlockingQueue<JsonNode>()
        private val closed = CompletableFuture<Unit>()
        private val text = StringBuilder()
        private val socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:${olap.port}/bos-olap-webserver/olapLogTrace/$cube"), this).join()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            // Fragments accumulate until last is true; the buffer is turned into a string before
            // it is cleared, so one message never mixes with the next.
            if (last) messages.add(OlapCalls.mapper.readTree(text.toString())).also { text.setLength(0) }
            // Asks for the next message; without this request the socket would deliver no further
            // text.
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String?): CompletionStage<*>? {
            closed.complete(Unit)
            return null
        }

        fun received(command: String) = messages.any { it["commandStr"].asText().contains(command) }

        /** Waits for the message of a [command]. */
        fun await(command: String): JsonNode {
            calls.waitFor("a trace of $command") { received(command) }
            return messages.first { it["commandStr"].asText().contains(command) }
        }

        fun close() {
            // Sends a normal close, then waits up to 10 s for the server's close to reach onClose.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
            closed.get(10, TimeUnit.SECONDS)
        }
    }
}
