// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.replication

enum class ReplicationStatus { Master, Slave, None }
