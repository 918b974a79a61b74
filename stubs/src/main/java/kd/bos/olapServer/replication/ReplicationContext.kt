// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.replication

/** What the web server tells the engine when replication starts. */
class ReplicationContext(val port: Int, val sensitiveConfigMd5: ByteArray)
