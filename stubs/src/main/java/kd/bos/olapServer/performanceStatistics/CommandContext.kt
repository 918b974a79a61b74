// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.performanceStatistics

/** The context the engine sets on a session when it starts a command. */
internal class CommandContext : ICommandContext {
    private val values = LongArray(CommandExecuteState.values().size) { -1L }.also { it[0] = System.nanoTime() }

    @Volatile
    override var transactionVersion = -1L

    @Volatile
    override var state = CommandExecuteState.begin
        private set

    /** Records [step]; by default its value is the time since begin. */
    @JvmOverloads
    fun mark(step: CommandExecuteState, value: Long = System.nanoTime() - values[0]) {
        values[step.index] = value
        state = step
    }

    override fun executeTime(): Long = System.nanoTime() - values[0]

    override fun iterator(): Iterator<Pair<CommandExecuteState, Long>> =
        CommandExecuteState.values().map { it to values[it.index] }.iterator()
}
