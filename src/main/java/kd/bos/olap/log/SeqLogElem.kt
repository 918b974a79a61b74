/*
 * Log message carrying a command under an id; both secondary constructors pass the id on to
 * setCommand.
 */
package kd.bos.olap.log

import kd.bos.olapServer.backup.sequenceLog.LogMessage
import kd.bos.olapServer.dataSources.CommandInfo

class SeqLogElem(var id: Long) : LogMessage() {
    constructor(id: Long, command: CommandInfo?) : this(id) {
        setCommand(id, command)
    }

    constructor(id: Long, command: String) : this(id) {
        setCommand(id, command)
    }
}
