/*
 * Enumerates the three role values Master, Slave and None.
 */
package kd.bos.olap.schedule

enum class MasterSlaveRole { Master, Slave, None }
