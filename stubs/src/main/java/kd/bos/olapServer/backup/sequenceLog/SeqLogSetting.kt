// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.backup.sequenceLog

/** The line format of a sequence log: `<id><TAB><data>`, with `\`, CR and LF in the data escaped. */
object SeqLogSetting {
    @JvmStatic
    fun parseLogLine(line: String): Pair<Long, String> {
        val tab = line.indexOf('\t')
        require(tab > 0) { "not a sequence log line" }
        return line.substring(0, tab).toLong() to unescape(line, tab + 1)
    }

    internal fun formatLogLine(id: Long, data: String): String = buildString(data.length + 24) {
        append(id).append('\t')
        for (c in data) {
            when (c) {
                '\\' -> append("\\\\")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                else -> append(c)
            }
        }
    }

    private fun unescape(line: String, start: Int): String = buildString(line.length - start) {
        var i = start
        while (i < line.length) {
            val c = line[i++]
            if (c != '\\') {
                append(c)
                continue
            }
            require(i < line.length) { "bad escape at the end of a sequence log line" }
            when (val e = line[i++]) {
                '\\' -> append('\\')
                'n' -> append('\n')
                'r' -> append('\r')
                else -> throw IllegalArgumentException("bad escape \\$e in a sequence log line")
            }
        }
    }
}
