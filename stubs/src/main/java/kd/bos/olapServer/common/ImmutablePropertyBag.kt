// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.common

/** A read-only copy of a string map; serialized as that map. */
class ImmutablePropertyBag(item: Map<String, String>) : Map<String, String> by LinkedHashMap(item)
