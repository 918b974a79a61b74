// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.server

import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.locks.ReentrantReadWriteLock
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfoV2
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.dataSources.engineJson
import kd.bos.olapServer.function.FunctionInfo
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import net.objecthunter.exp4j.ExpressionBuilder

/** A cube as stored in its data file and in a backup stream. A row is the measure values, then the members. */
internal class CubeData(
    var name: String = "",
    var dimensions: List<String> = emptyList(),
    var measures: List<String> = emptyList(),
    var transactionVersion: Long = 0,
    var rows: List<Array<Any?>> = emptyList()
)

/**
 * One cube, held in memory and stored in [folder] as [DATA_FILE], which is rewritten after each
 * change. Readers share the lock; a change holds it alone and adds one to [transactionVersion].
 */
internal class Cube(val folder: File, val name: String, data: CubeData) {
    private val lock = ReentrantReadWriteLock()
    private var dimensions = emptyList<String>()
    private var measures = emptyList<String>()
    private var rows = LinkedHashMap<List<String>, Array<BigDecimal?>>()

    @Volatile
    var transactionVersion = data.transactionVersion
        private set

    @Volatile
    private var dropped = false

    init {
        load(data)
    }

    val rowCount: Long get() = read(null) { rows.size.toLong() }

    /** The distinct members of [dimension], in the order they were first written. */
    fun members(dimension: String): List<String> = read(null) {
        val index = dimensionIndex(dimension)
        rows.keys.mapTo(LinkedHashSet()) { it[index] }.toList()
    }

    fun properties(): Map<String, String> = read(null) {
        linkedMapOf("name" to name, "dimensions" to dimensions.joinToString(","), "measures" to measures.joinToString(","))
    }

    fun metadata(): String = read(null) {
        engineJson.writeValueAsString(linkedMapOf("name" to name, "dimensions" to dimensions, "measures" to measures,
            "transactionVersion" to transactionVersion, "rowCount" to rows.size))
    }

    /**
     * Writes [input]: each row holds the values of cmd.measures, then the members of
     * cmd.dimensions, which must name every dimension of the cube. A row whose members equal an
     * existing row's replaces the values of those measures; otherwise it is added.
     */
    fun write(ctx: CommandContext, cmd: SaveCommandInfo, input: Iterator<Array<Any?>>) {
        val strict = (cmd as? SaveCommandInfoV2)?.disallowInvalidData ?: true
        val dynamic = (cmd as? SaveCommandInfoV2)?.disallowDynamicData != true
        val size = cmd.measures.size + cmd.dimensions.size
        val staged = LinkedHashMap<List<String>, Array<BigDecimal?>>()
        var n = 0
        for (row in input) {
            if (++n % CHECK_EVERY == 0) CancellableToken.checkCancelled()
            require(row.size == size) { "Row $n has ${row.size} values, expected $size" }
            try {
                val values = Array(cmd.measures.size) { number(row[it], cmd.measures[it]) }
                staged[List(cmd.dimensions.size) { member(row[values.size + it], cmd.dimensions[it]) }] = values
            } catch (e: IllegalArgumentException) {
                if (strict) throw IllegalArgumentException("Row $n: ${e.message}")
            }
        }
        ctx.mark(CommandExecuteState.prepared)
        change(ctx) {
            val measureIndexes = cmd.measures.map { measureIndex(it) }
            cmd.dimensions.forEach { dimensionIndex(it) }
            val positions = dimensions.map { d ->
                cmd.dimensions.indexOf(d).also { require(it >= 0) { "The command has no member for dimension $d of cube $name" } }
            }
            if (!dynamic) {
                val known = dimensions.indices.map { i -> rows.keys.mapTo(HashSet()) { it[i] } }
                for (members in staged.keys) positions.forEachIndexed { i, p ->
                    require(members[p] in known[i]) { "Member ${members[p]} is not in dimension ${dimensions[i]} of cube $name" }
                }
            }
            for ((members, values) in staged) {
                val row = rows.getOrPut(positions.map { members[it] }) { arrayOfNulls(measures.size) }
                measureIndexes.forEachIndexed { i, index -> row[index] = values[i] }
            }
            ctx.mark(CommandExecuteState.rowsWritten, staged.size.toLong())
        }
    }

    /** Hands each group of rows with equal members of cmd.dimensions to [consumer]: the sums of cmd.measures, then the members. */
    fun select(ctx: CommandContext, cmd: SelectCommandInfo, consumer: (Array<Any?>) -> Unit) {
        ctx.mark(CommandExecuteState.prepared)
        val groups = read(ctx) {
            val dimensionIndexes = cmd.dimensions.map { dimensionIndex(it) }
            val measureIndexes = cmd.measures.map { measureIndex(it) }
            val result = LinkedHashMap<List<String>, Array<BigDecimal?>>()
            var n = 0L
            for ((members, values) in rows) {
                if (++n % CHECK_EVERY == 0L) CancellableToken.checkCancelled()
                val sums = result.getOrPut(dimensionIndexes.map { members[it] }) { arrayOfNulls(measureIndexes.size) }
                measureIndexes.forEachIndexed { i, index -> values[index]?.let { sums[i] = sums[i]?.add(it) ?: it } }
            }
            ctx.mark(CommandExecuteState.rowsSelected, n)
            result
        }
        ctx.mark(CommandExecuteState.computed)
        var n = 0
        for ((members, sums) in groups) {
            if (++n % CHECK_EVERY == 0) CancellableToken.checkCancelled()
            consumer(arrayOf<Any?>(*sums, *members.toTypedArray()))
        }
    }

    /** Writes the rows of [select] to [out], one JSON array a line. */
    fun select(ctx: CommandContext, cmd: SelectCommandInfo, out: OutputStream) {
        select(ctx, cmd) {
            out.write(engineJson.writeValueAsBytes(it))
            out.write('\n'.code)
        }
        out.flush()
    }

    /** Sets cmd.measure of every row to cmd.expression over the row's measures; empty where one of them is empty. */
    fun computing(ctx: CommandContext, cmd: ComputingCommandInfo) {
        require(cmd.measure.isNotBlank()) { "The computing command names no measure" }
        ctx.mark(CommandExecuteState.prepared)
        change(ctx, readsFirst = true) {
            require(cmd.measure !in dimensions) { "${cmd.measure} is a dimension of cube $name" }
            val expression = ExpressionBuilder(cmd.expression).variables(measures.toSet()).build()
            val used = expression.variableNames.map { it to measureIndex(it) }
            var n = 0L
            val results = rows.values.map { values ->
                if (++n % CHECK_EVERY == 0L) CancellableToken.checkCancelled()
                if (used.any { (_, i) -> values[i] == null }) null
                else BigDecimal.valueOf(used.fold(expression) { e, (v, i) -> e.setVariable(v, values[i]!!.toDouble()) }.evaluate())
            }
            ctx.mark(CommandExecuteState.rowsSelected, n)
            ctx.mark(CommandExecuteState.computed)
            ctx.mark(CommandExecuteState.writeLocked)
            if (cmd.measure !in measures) {
                measures = measures + cmd.measure
                rows.replaceAll { _, values -> values.copyOf(measures.size) }
            }
            val index = measures.indexOf(cmd.measure)
            rows.values.forEachIndexed { i, values -> values[index] = results[i] }
            ctx.mark(CommandExecuteState.rowsWritten, n)
        }
    }

    fun function(ctx: CommandContext, cmd: FunctionCommandInfo): Any? {
        val info = functionInfo(cmd.name)
        require(cmd.parameters.size == info.parameters.size) { "Function ${info.name} takes the parameters ${info.parameters}" }
        ctx.mark(CommandExecuteState.prepared)
        val result = read(ctx) {
            ctx.mark(CommandExecuteState.rowsSelected, rows.size.toLong())
            if (info.name == "count") rows.size.toLong()
            else {
                val index = measureIndex(cmd.parameters[0])
                val values = rows.values.asSequence().mapNotNull { it[index] }
                when (info.name) {
                    "sum" -> values.fold(BigDecimal.ZERO, BigDecimal::add)
                    "max" -> values.maxOrNull()
                    else -> values.minOrNull()
                }
            }
        }
        ctx.mark(CommandExecuteState.computed)
        return result
    }

    /** Writes the cube's data to [out] and returns the transaction version written. */
    fun backup(ctx: CommandContext, out: OutputStream): Long {
        ctx.mark(CommandExecuteState.prepared)
        val data = read(ctx) {
            ctx.mark(CommandExecuteState.rowsSelected, rows.size.toLong())
            data()
        }
        engineJson.writeValue(out, data)
        out.flush()
        return data.transactionVersion
    }

    /** Replaces the dimensions, measures and rows with those of [data]. */
    fun restore(ctx: CommandContext, data: CubeData) = change(ctx) {
        load(data)
        ctx.mark(CommandExecuteState.rowsWritten, rows.size.toLong())
    }

    /** Removes the cube's folder; the cube takes no more commands. */
    fun drop(ctx: CommandContext) {
        lock.writeLock().lock()
        try {
            ctx.mark(CommandExecuteState.writeLocked)
            ctx.transactionVersion = transactionVersion
            dropped = true
            folder.deleteRecursively()
            ctx.mark(CommandExecuteState.written)
        } finally {
            lock.writeLock().unlock()
        }
    }

    private fun load(data: CubeData) {
        val loaded = LinkedHashMap<List<String>, Array<BigDecimal?>>()
        for (row in data.rows) {
            loaded[row.drop(data.measures.size).map { it.toString() }] = Array(data.measures.size) { number(row[it], data.measures[it]) }
        }
        dimensions = data.dimensions.toList()
        measures = data.measures.toList()
        rows = loaded
    }

    private fun data() = CubeData(name, dimensions, measures, transactionVersion,
        rows.map { (members, values) -> arrayOf<Any?>(*values, *members.toTypedArray()) })

    private fun save() {
        folder.mkdirs()
        val tmp = File(folder, "$DATA_FILE.tmp")
        tmp.outputStream().use { engineJson.writeValue(it, data()) }
        Files.move(tmp.toPath(), File(folder, DATA_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun <T> read(ctx: CommandContext?, body: () -> T): T {
        val start = System.nanoTime()
        lock.readLock().lock()
        try {
            ctx?.mark(CommandExecuteState.readLocked, System.nanoTime() - start)
            check(!dropped) { "Cube $name does not exist" }
            ctx?.transactionVersion = transactionVersion
            return body()
        } finally {
            lock.readLock().unlock()
        }
    }

    /**
     * Runs [body] holding the lock alone. With [readsFirst], the wait counts as the read lock's and
     * [body] marks writeLocked once it has read and computed, keeping the order of the steps.
     */
    private fun <T> change(ctx: CommandContext, readsFirst: Boolean = false, body: () -> T): T {
        val start = System.nanoTime()
        lock.writeLock().lock()
        try {
            if (readsFirst) ctx.mark(CommandExecuteState.readLocked, System.nanoTime() - start)
            else ctx.mark(CommandExecuteState.writeLocked)
            check(!dropped) { "Cube $name does not exist" }
            val result = body()
            transactionVersion++
            save()
            ctx.transactionVersion = transactionVersion
            ctx.mark(CommandExecuteState.written)
            return result
        } finally {
            lock.writeLock().unlock()
        }
    }

    private fun dimensionIndex(dimension: String) =
        dimensions.indexOf(dimension).also { require(it >= 0) { "Cube $name has no dimension $dimension" } }

    private fun measureIndex(measure: String) =
        measures.indexOf(measure).also { require(it >= 0) { "Cube $name has no measure $measure" } }

    companion object {
        const val DATA_FILE = "cube.json"
        private const val CHECK_EVERY = 1024

        @JvmField
        val functions = listOf(
            FunctionInfo("sum", "The sum of a measure over all rows", listOf("measure")),
            FunctionInfo("max", "The largest value of a measure", listOf("measure")),
            FunctionInfo("min", "The smallest value of a measure", listOf("measure")),
            FunctionInfo("count", "The number of rows", emptyList())
        )

        @JvmStatic
        fun functionInfo(name: String): FunctionInfo =
            functions.firstOrNull { it.name == name } ?: throw IllegalArgumentException("Unknown function: $name")

        /** The cube stored in [folder], or null when the folder holds no data file. */
        @JvmStatic
        fun load(folder: File): Cube? {
            val file = File(folder, DATA_FILE)
            return if (file.isFile) Cube(folder, folder.name, file.inputStream().use { readData(it) }) else null
        }

        /** A new empty cube, saved in [folder] at transaction version 0. */
        @JvmStatic
        fun create(folder: File, name: String, dimensions: List<String>, measures: List<String>): Cube {
            require(name.isNotBlank()) { "The cube has no name" }
            val names = dimensions + measures
            require(names.none { it.isBlank() } && names.toSet().size == names.size) {
                "The dimension and measure names of cube $name must be distinct and not empty"
            }
            return Cube(folder, name, CubeData(name, dimensions, measures)).also { it.save() }
        }

        @JvmStatic
        fun readData(input: InputStream): CubeData = engineJson.readValue(input, CubeData::class.java)

        /** The rows of a write body after its first line: one JSON array a line. */
        @JvmStatic
        fun parse(reader: BufferedReader): Iterator<Array<Any?>> =
            reader.lineSequence().filter { it.isNotBlank() }.map { engineJson.readValue(it, Array<Any?>::class.java) }.iterator()

        private fun number(value: Any?, measure: String): BigDecimal? = when {
            value == null || value is String && value.isBlank() -> null
            value is BigDecimal -> value
            else -> (if (value is Number || value is String) value.toString().trim().toBigDecimalOrNull() else null)
                ?: throw IllegalArgumentException("'$value' is not a number for measure $measure")
        }

        private fun member(value: Any?, dimension: String): String =
            value?.toString()?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Empty member for dimension $dimension")
    }
}
