// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.security

/** Privileges of the changing commands, as bit flags. */
enum class PrivilegeType(val code: Int) { Write(1), Compute(2), MetadataWrite(4) }
