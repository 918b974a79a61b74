// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.metadata

enum class MetadataTypes { Cube }
