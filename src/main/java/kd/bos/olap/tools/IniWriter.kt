package kd.bos.olap.tools

import java.io.File

import org.apache.shiro.config.Ini

/**
 * Writes an Ini back to its file, one "[section]" with its "key = value" lines after another.
 */
object IniWriter {
    fun save(ini: Ini, path: String) {
        val text = StringBuilder()
        for (section in ini.sections) {
            text.append('[').append(section.name).append("]\n")
            for ((key, value) in section) {
                text.append(key).append(" = ").append(value).append('\n')
            }
            text.append('\n')
        }
        File(path).writeText(text.toString(), Charsets.UTF_8)
    }
}
