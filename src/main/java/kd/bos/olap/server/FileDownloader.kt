package kd.bos.olap.server

import java.io.File
import java.io.OutputStream
import java.nio.file.Paths
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.ZipTool

class FileDownloader {
    private val rootMap = mutableMapOf<String, File>()

    fun addRoot(name: String, path: String) {
        // Root names must be unique.
        require(!rootMap.containsKey(name))
        // Absolute, so the children listed under it, which are absolute, start with it.
        val value = File(path).absoluteFile.normalize()
        if (!value.exists())
            throw Res.getIOException(Res.FileDownloaderException_1, path)
        rootMap[name] = value
    }

    fun getFiles(parent: String): Iterable<Array<String>> {
        if (parent.isEmpty()) {
            // An empty parent lists the roots themselves, each flagged as a directory.
            return rootMap.map { arrayOf(it.key, it.key, "true") }
        }
        val rootName = Paths.get(parent).first().toString()
        val rootFile =
            rootMap[rootName] ?: throw Res.getIOException(Res.FileDownloaderException_3, parent)
        // Drop the root name and the separator that follows it
        var temp = parent.substring(rootName.length)
        if (temp.isNotEmpty())
            temp = temp.substring(1)
        // Normalizing resolves any ".." segments before the containment check below, so
        // "program/../x" is judged by where it really lands.
        val parentFile = Paths.get(rootFile.absolutePath, temp).normalize().toFile()
        if (!parentFile.exists())
            throw Res.getIOException(Res.FileDownloaderException_1, parent)
        if (!parentFile.isDirectory)
            throw Res.getIOException(Res.FileDownloaderException_2, parent)
        // Refuse paths that resolve outside the root directory
        if (!parentFile.startsWith(rootFile))
            throw Res.getIOException(Res.FileDownloaderException_3, parent)
        // Skips the root path and its separator, e.g. root "/data" and child "/data/a/b.txt" give
        // "a/b.txt".
        val startIndex = rootFile.absolutePath.length + 1

        val children = ArrayList<Array<String>>()
        // listFiles returns null on an I/O error, which yields an empty list.
        parentFile.listFiles()?.forEach { child ->
            require(child.absolutePath.startsWith(rootFile.absolutePath))
            val relative = child.absolutePath.substring(startIndex)
            children.add(
                arrayOf(
                    child.name,
                    Paths.get(rootName, relative).toString(),
                    if (child.isDirectory) "true" else "false"
                )
            )
        }
        return children
    }

    fun downloadFiles(fileList: List<String>, output: OutputStream) {
        val files = ArrayList<String>()
        // Every entry is checked before zipping starts, so one bad entry throws before anything is
        // written to output.
        for (elem in fileList) {
            val rootName = Paths.get(elem).first().toString()
            val rootFile =
                rootMap[rootName] ?: throw Res.getIOException(Res.FileDownloaderException_3, elem)
            // Drop the root name and the separator that follows it
            var filePath = elem.substring(rootName.length)
            if (filePath.isNotEmpty())
                filePath = filePath.substring(1)
            val file = Paths.get(rootFile.absolutePath, filePath).normalize().toFile()
            if (!file.exists())
                throw Res.getIOException(Res.FileDownloaderException_1, elem)
            // Refuse paths that resolve outside the root directory
            if (!file.startsWith(rootFile))
                throw Res.getIOException(Res.FileDownloaderException_3, elem)
            files.add(file.toString())
        }
        ZipTool.zipWeb(files, output)
    }

    companion object {
        fun createFileDownloader(rootPath: String, dataPath: String): FileDownloader {
            val result = FileDownloader()
            result.addRoot("program", rootPath)
            result.addRoot("database", dataPath)
            return result
        }
    }
}
