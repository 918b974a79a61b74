/*
 * Pairs a log message with a numeric id and a state string.
 */
package kd.bos.olap.log

import kd.bos.olapServer.backup.sequenceLog.LogMessage

class ProfileLogElem(var id: Long, var state: String) : LogMessage()
