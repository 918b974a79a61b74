// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable

/** The lines of a sequence log, oldest first; parse each with `SeqLogSetting.parseLogLine`. */
interface ISeqLogReader : Iterator<String>, Closeable
