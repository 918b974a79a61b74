// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.common

/** The action of a metadata command. */
@Suppress("EnumEntryName")
enum class CommandTypes { create, drop }
