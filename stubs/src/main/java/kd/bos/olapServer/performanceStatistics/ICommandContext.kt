// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.performanceStatistics

/**
 * The progress of one command: one value per [CommandExecuteState], in that order, -1 for a step
 * that did not happen. begin is System.nanoTime(); readLocked is the wait for the read lock;
 * rowsSelected and rowsWritten are counts; the others are nanoseconds since begin.
 */
interface ICommandContext : Iterable<Pair<CommandExecuteState, Long>> {
    /** The cube's transaction version the command read, or made. */
    val transactionVersion: Long

    /** The last step reached. */
    val state: CommandExecuteState

    /** Nanoseconds since begin. */
    fun executeTime(): Long
}
