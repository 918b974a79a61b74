// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.replication

/** Full: every cube; Increment: only the cubes changed since the last backupOlap. */
enum class BackupType { Full, Increment }
