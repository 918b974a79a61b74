/*
 * Records one traced command for a cube, with its start date, duration and result, and serializes
 * itself to JSON text when turned into a string.
 */
package kd.bos.olap.logTrace

import kd.bos.olap.tools.JsonHelper

data class CommandLog(val cubeName:String, val startDate:String, var spendTime:Float, var returnStr:String?) {

    private var _commandStr: String = ""
    /**
     * Declared outside the constructor, so data-class equality and hashing ignore it. A
     * 20000-character value is stored as its first 10208 characters, then " ... ", then its last
     * 32.
     */
    public var commandStr: String
        set(value) {
            // Overlong commands keep their head and last 32 characters
            val str = if (value.length > Message_Max_Size) with(StringBuilder(Message_Max_Size + 37)) {
                append(value.substring(0, Message_Max_Size - 32))
                append(" ... ")
                append(value.substring(value.length - 32))
                toString()
            } else value
            _commandStr = str
        }
        get() = _commandStr


    override fun toString(): String {
        return JsonHelper.mapper.writeValueAsString(this)
    }

    companion object {
        private const val Message_Max_Size: Int = 1024 * 10
    }
}
