// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.performanceStatistics

import java.io.Closeable
import java.io.File
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.dataSources.engineJson
import kd.bos.olapServer.server.Cube
import kd.bos.olapServer.server.OlapSession

/**
 * Times writing, querying and computing on a scratch cube in the database folder and writes the
 * timings as one JSON line to `<root>/olaplogs/profile/benchmark.profile`. close() drops the
 * scratch cube unless [keep].
 */
class BenchmarkTaskBuilder(private val rootPath: String, databasePath: String, private val keep: Boolean) : Closeable {
    private val time = Date()
    private val name = "benchmark-" + SimpleDateFormat("yyyyMMddHHmmss").format(time)
    private val folder = File(databasePath, name)

    fun run(session: OlapSession) {
        val cube = Cube.create(folder, name, listOf("d1", "d2"), listOf("m1"))
        val rows = (0 until ROWS).asSequence().map { arrayOf<Any?>(BigDecimal(it % 1000), "a${it % 100}", "b$it") }.iterator()
        val writeMs = step(session) { cube.write(it, SaveCommandInfo(listOf("m1"), listOf("d1", "d2")), rows) }
        val queryMs = step(session) { cube.select(it, SelectCommandInfo(listOf("d1"), listOf("m1"))) {} }
        val computingMs = step(session) { cube.computing(it, ComputingCommandInfo("m2", "m1 * 2 + 1")) }
        val line = engineJson.writeValueAsString(linkedMapOf("time" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time),
            "rows" to ROWS, "writeMs" to writeMs, "queryMs" to queryMs, "computingMs" to computingMs))
        File(rootPath, "olaplogs/profile/benchmark.profile").apply { parentFile.mkdirs() }.writeText(line + "\n")
    }

    /** Runs [body] as one command of [session] and returns its milliseconds. */
    private fun step(session: OlapSession, body: (CommandContext) -> Unit): Long {
        val ctx = CommandContext()
        session.context = ctx
        body(ctx)
        ctx.mark(CommandExecuteState.end)
        return ctx.executeTime() / 1_000_000
    }

    override fun close() {
        if (!keep) folder.deleteRecursively()
    }

    private companion object {
        const val ROWS = 50_000
    }
}
