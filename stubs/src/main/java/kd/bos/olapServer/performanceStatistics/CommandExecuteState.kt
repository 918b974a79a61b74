// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.performanceStatistics

/** The steps of a command, in the order of its profile values. */
@Suppress("EnumEntryName")
enum class CommandExecuteState(private val text: String) {
    begin("Begin"),
    prepared("Prepared"),
    readLocked("Read lock acquired"),
    rowsSelected("Rows selected"),
    computed("Computed"),
    writeLocked("Write lock acquired"),
    rowsWritten("Rows written"),
    written("Written"),
    end("End");

    val index: Int get() = ordinal

    fun getCaption(): String = text
}
