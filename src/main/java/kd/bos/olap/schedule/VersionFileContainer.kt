/*
 * Keeps a map from cube name to version string, persisted as JSON in version.dat under the backup
 * path. Call load first, because every put rewrites the whole file from the in-memory map.
 */
package kd.bos.olap.schedule

import java.io.File
import java.util.HashMap
import kd.bos.olap.tools.JsonHelper

class VersionFileContainer(backupPath: String) {
    private var versionFile: File = File("$backupPath/version.dat")
    private var versionMap : HashMap<String, String> = hashMapOf()

    fun put(cubeName: String, version: String) {
        versionMap[cubeName] = version
        this.force(versionMap)
    }

    fun get(cubeName: String): String? = versionMap[cubeName]

    /**
     * Returns false and keeps the current map when the file does not exist; otherwise it replaces
     * the map.
     */
    fun load(): Boolean {
        if (!versionFile.exists()) {
            return false
        }
        versionMap = JsonHelper.mapper.readValue(versionFile, HashMap::class.java) as HashMap<String, String>
        return true
    }

    private fun force(value: HashMap<String, String>) {
        JsonHelper.mapper.writeValue(versionFile, value)
    }

    override fun toString(): String {
        val result = StringBuilder("VersionFileContainer($versionFile):{")
        for (elem in this.versionMap) {
            result.append("${elem.key}=${elem.value},")
        }
        result.append('}')
        return result.toString()
    }

}
