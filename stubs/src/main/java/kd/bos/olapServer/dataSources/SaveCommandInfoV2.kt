// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

/**
 * A save with checks. [disallowInvalidData]: a measure value that is not a number, or an empty
 * member, fails the command instead of skipping the row. [disallowDynamicData]: a member the cube
 * has not seen yet fails the command instead of being added.
 */
class SaveCommandInfoV2 : SaveCommandInfo() {
    var disallowDynamicData = false
    var disallowInvalidData = false

    fun addMeasures(names: Array<String>) {
        measures = measures + names
    }

    fun addDimensions(names: Array<String>) {
        dimensions = dimensions + names
    }
}
