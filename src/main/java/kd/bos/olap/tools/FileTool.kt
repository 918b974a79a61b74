package kd.bos.olap.tools

import java.io.File

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer.common.Version

object FileTool {
    /**
     * Deletes a file or a folder with all it holds; a missing one is left alone.
     */
    fun deleteDir(dir: File) {
        if (dir.exists() && !dir.deleteRecursively()) {
            throw Res.getIOException(Res.fileToolException_1, dir.path)
        }
    }

    /**
     * Moves everything in [source] into [target], which is made when missing; names in [excludes]
     * stay behind. The emptied source folder is removed.
     */
    fun moveDir(source: File, target: File, excludes: MutableSet<String>) {
        if (!source.isDirectory) {
            throw Res.getIOException(Res.fileToolException_3, source.path)
        }
        autoMakeDir(target.path)
        source.listFiles()?.forEach { item ->
            if (!excludes.contains(item.name)) {
                val dest = File(target, item.name)
                if (item.isDirectory && dest.isDirectory) {
                    moveDir(item, dest, excludes)
                } else if (!item.renameTo(dest)) {
                    throw Res.getIOException(Res.fileToolException_4, item.path, dest.path)
                }
            }
        }
        if (source.list()?.isEmpty() == true) {
            source.delete()
        }
    }

    fun autoMakeDir(path: String) {
        val dir = File(path)
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw Res.getIOException(Res.fileToolException_2, path)
        }
    }

    /**
     * The folders, version, JVM and disk figures of the running server, as JSON.
     */
    fun getRuntimeInfo(server: HttpOlapServer): String {
        val runtime = Runtime.getRuntime()
        val info = linkedMapOf<String, Any?>(
            "rootPath" to server.rootPath,
            "databasePath" to server.databasePath,
            "version" to Version.currentVersion?.toString(),
            "javaVersion" to System.getProperty("java.version"),
            "osName" to System.getProperty("os.name"),
            "processors" to runtime.availableProcessors(),
            "maxMemory" to runtime.maxMemory(),
            "totalMemory" to runtime.totalMemory(),
            "freeMemory" to runtime.freeMemory(),
            "freeSpace" to File(server.databasePath).freeSpace
        )
        return JsonHelper.mapper.writeValueAsString(info)
    }
}
