/*
 * Reads the program's command-line arguments into a map of named options, falling back to built-in
 * defaults. Only `port` is known, with a default of 8080. A leading bare value is taken as the
 * port. Every later argument must be `-name:value` or `/name:value` with a known name that has not
 * been set yet. Anything else makes the constructor throw `UnsupportedOperationException`.
 */
package kd.bos.olap.server

class CommandLineParser(args: Array<String>) {
    /**
     * Besides supplying defaults, the keys of this map are the only option names the parser
     * accepts.
     */
    private val defaultArg = hashMapOf("port" to "8080")
    private val argMap =HashMap<String, String>()

    /**
     * A value given on the command line wins over the default, and an unknown key yields null.
     */
    fun getArg(argKey: String): String ? {
        return argMap[argKey] ?: defaultArg[argKey]
    }

    init {
        var index=0
        // For example, `9090 ...` sets port to 9090, and parsing continues at the second argument.
        if (args.isNotEmpty() && args[index][0] != '-' && args[index][0] != '/') {
            argMap["port"] = args[0]
            index++
        }
        while (index < args.size) {
            val arg = args[index]
            if (arg[0] == '-' || arg[0] == '/') {
                val splitIndex = arg.indexOf(":")
                if (splitIndex == -1 || splitIndex == 1 || splitIndex + 1 == arg.length
                    || arg.indexOf(":", splitIndex + 1) != -1
                ) {
                    // no ':', empty name, ':' is the last character or more than one ':'
                    throw UnsupportedOperationException(
                        String.format(
                            "Parameter %s is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX",
                            arg
                        )
                    )
                }
                // `substring(1)` drops the leading `-` or `/`, so `/port:9090` splits into
                // `["port", "9090"]`. The checks above guarantee exactly two non-empty parts.
                val split = arg.substring(1).split(':')
                if (!defaultArg.containsKey(split[0])) {
                    throw UnsupportedOperationException(
                        String.format(
                            "Parameter %s is wrong, no parameter named %s",
                            arg,
                            split[0]
                        )
                    )
                }
                // A bare leading port is already stored here, so a later `-port:...` is also
                // rejected as a duplicate.
                if (argMap.containsKey(split[0])) {
                    throw UnsupportedOperationException(
                        String.format(
                            "Multiple arguments named %s are not allowed on the command line",
                            split[0]
                        )
                    )
                }
                argMap[split[0]] = split[1]
            } else {
                throw UnsupportedOperationException(
                    String.format(
                        "Parameter %s is wrong, the correct parameter format is -XXX:XXX or /XXX:XXX",
                        arg
                    )
                )
            }
            index++
        }
    }

}
