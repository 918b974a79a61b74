/*
 * Builds ZIP archives from files and folders and extracts ZIP streams into a folder. Both public
 * zip paths send each source to a recursive walker that gives every file an entry named by its
 * path inside the archive, while a helper turns the destination into a final .zip path and creates
 * its parent folders. Extraction reads entries one at a time, rejects any entry whose resolved
 * path leaves the target folder, creates parent folders from the entry name and copies bytes until
 * the entry ends.
 */
package kd.bos.olap.tools

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import java.util.zip.CheckedOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * 有关ZIP压缩文件的工具类
 */
internal object ZipTool {

    /**
     * 将压缩内容输出到指定输出流(即输出的流内容为压缩文件内容)
     * @param srcList 要压缩的文件/文件夹列表
     * @param outputStream 压缩后的输出流
     */
    fun zipWeb(srcList: List<String>, outputStream: OutputStream) {
        // The stream computes a CRC32 of the written bytes, and closing it also closes the
        // caller's outputStream.
        val zipOutput = ZipOutputStream(CheckedOutputStream(outputStream, CRC32()))
        try {
            for (elem in srcList) {
                //调用递归压缩方法进行目录或文件压缩
                zipFile(File(elem), zipOutput)
            }
        } catch (e: Exception) {
            throw RuntimeException(Res.ZipToolException_3, e)
        } finally {
            // This ends any entry still open before close writes the archive's central directory.
            zipOutput.closeEntry()
            zipOutput.close()
        }
    }

    /**
     * 压缩[src] 指定的文件/文件夹,将压缩文件存放到[dest]指定的路径
     *
     * @param src 待压缩的文件
     * @param dest 压缩后的存放路径
     * @return 返回实际压缩后的路径（包含压缩文件名）
     */
    fun zip(src: String, dest: String): String {
        // A single path is wrapped in a one-element list, so both overloads share the same checks
        // and naming.
        return zip(arrayListOf(src), dest)
    }

    /**
     * 压缩[srcList] 指定的多个文件/文件夹,将压缩文件存放到[dest]指定的路径
     *
     * @param srcList 待压缩的文件
     * @param dest 压缩后的存放路径
     * @return 返回实际压缩后的路径（包含压缩文件名）
     */
    fun zip(srcList: List<String>, dest: String): String {

        //如果列表为空/有一个不存在,就抛出异常
        if (srcList.isEmpty()) {
            throw Res.getRuntimeException(Res.ZipToolException_1)
        }
        // Every source is checked before the output file is opened, so a missing path leaves no
        // partial archive behind.
        for (elem in srcList) {
            if (!File(elem).exists()) {
                throw Res.getIOException(Res.ZipToolException_2, elem)
            }
        }

        //确定压缩文件的实际路径
        val result = dealDestinationZip(dest, File(srcList[0]).name)

        // FileOutputStream creates the file, or truncates it if it already exists.
        val outputStream = ZipOutputStream(CheckedOutputStream(FileOutputStream(result), CRC32()))

        try {
            for (elem in srcList) {
                //调用递归压缩方法进行目录或文件压缩
                val inputFile = File(elem)
                zipFile(inputFile, outputStream)
            }
        } catch (e: Exception) {
            // Only the message of the failure is passed on, not the original exception.
            throw Res.getRuntimeException(Res.ZipToolException_2, e.message)
        } finally {
            outputStream.closeEntry()
            outputStream.close()
        }

        return result
    }

    /**
     * 压缩一个文件
     * @param inputFile 原始文件对象
     * @param outputStream Zip压缩包对象
     * @param dirPath 文件在压缩包的路径
     */
    private fun zipOneFile(inputFile: File, outputStream: ZipOutputStream, dirPath: String = "") {
        // Top-level sources get an empty prefix, so two sources with the same name produce the
        // same entry name, which ZipOutputStream rejects with a ZipException.
        val zipEntry = ZipEntry("$dirPath${inputFile.name}")//保留原有文件名
        outputStream.putNextEntry(zipEntry)// 每写入一个文件前先开始一个新的条目
        BufferedInputStream(FileInputStream(inputFile)).use { inputStream ->
            val buffer = ByteArray(1024)
            // read returns -1 at end of file, which ends the copy loop.
            var count = inputStream.read(buffer)
            while (count >= 0) {
                outputStream.write(buffer, 0, count)
                count = inputStream.read(buffer)
            }
        }

    }

    /**
     * 压缩文件夹里面的文件
     * 为了让递归的调用更方便,使用了默认空串的方法参数,[dirPath] 应当为当前文件在压缩包中的【父目录路径】
     * @param inputFile 原始文件对象
     * @param outputStream Zip压缩包对象
     * @param dirPath 文件在压缩包的路径
     */
    private fun zipFile(inputFile: File, outputStream: ZipOutputStream, dirPath: String = "") {
        if (inputFile.isDirectory) { // isDirectory为true表名是文件夹
            // listFiles returns null if the folder cannot be listed, and that case is handled like
            // an empty folder.
            val files = inputFile.listFiles()
            if (files == null || files.isEmpty())
                // The trailing "/" is what marks the entry as a directory in the archive.
                outputStream.putNextEntry(ZipEntry("$dirPath${inputFile.name}/"))//空文件夹只写入目录条目
            else {
                for (elem in files) {
                    // Children get the parent path as a prefix, e.g. a.txt in logs becomes
                    // "logs/a.txt": zip entry names always use "/".
                    zipFile(elem, outputStream, "$dirPath${inputFile.name}/")//递归压缩文件夹
                }
            }

        } else {
            zipOneFile(inputFile, outputStream, dirPath)
        }
    }

    /**
     * 确定压缩文件的目标全路径,并创建所需的上级目录
     * @param dest 要处理/核实的目标
     * @param filename 压缩文件名,当[dest] 为文件路径时此参数无用
     * @return 压缩文件的目标全路径
     */
    private fun dealDestinationZip(dest: String, filename: String? = null): String {
        val zipDestinationFile = File(dest)
        // isDirectory is false for a path that does not exist, so a new dest such as "out/backup"
        // becomes a file path and ends as "<absolute>/out/backup.zip".
        var result = zipDestinationFile.absolutePath
        //dest 为文件夹时在其中按filename命名压缩文件;否则把dest 作为压缩文件路径
        if (zipDestinationFile.isDirectory) {
            //参数为nullOrEmpty 的时候按日期命名,否则按参数filename命名
            if (!zipDestinationFile.exists()) {
                zipDestinationFile.mkdirs()
            }
            val realName = if (filename.isNullOrEmpty()) {
                "${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))}.zip"
            } else {
                //判断参数filename是否包括后缀
                val dotIndex = filename.lastIndexOf(".")
                // Only the last extension is removed: "data.tar.gz" gives "data.tar.zip", "logs"
                // gives "logs.zip", and ".bashrc" gives ".zip".
                val baseName = if (dotIndex >= 0) filename.substring(0, dotIndex) else filename
                //去掉后缀后加上.zip
                "$baseName.zip"
            }
            result = Paths.get(zipDestinationFile.toString(), realName).toString()
        } else { //如果非文件夹路徑
            //上级目录不存在就创建
            if (!zipDestinationFile.absoluteFile.parentFile.exists()) {
                zipDestinationFile.absoluteFile.parentFile.mkdirs()
            }
            //文件名后缀處理
            if (!zipDestinationFile.name.endsWith(".zip")) {
                // The check is case-sensitive, so "a.ZIP" becomes "a.ZIP.zip".
                result += ".zip"//压缩的路径改成压缩文件的完整路径
            }
        }
        return result
    }

    /**
     * 解压缩输入流中的内容
     * @param sourceInput 待解压缩的文件的输入字节流
     * @param targetPath 解压缩结果的输出文件夹地址(绝对路径)
     */
    fun unzip(sourceInput: BufferedInputStream, targetPath: String) {
        val inputStream = ZipInputStream(BufferedInputStream(sourceInput))

        var outputStream: OutputStream? = null
        try {
            FileTool.autoMakeDir(targetPath)
            // The canonical form resolves "..", so it can be compared with each entry's canonical
            // path.
            val targetDir = File(targetPath).canonicalFile

            //Zip内的文件/文件夹的相对路径与targetPath 相对
            var entry = inputStream.nextEntry
            while (entry != null) {
                val name = entry.name
                //entryFile 为应当解压到的文件路径
                val entryFile = File(targetPath, name)
                //条目路径不得超出目标文件夹
                if (!entryFile.canonicalFile.toPath().startsWith(targetDir.toPath())) {
                    throw IOException("Illegal zip entry: $name")
                }
                //如果是目录就创建
                if (entry.isDirectory) {
                    FileTool.autoMakeDir(entryFile.path)
                } else {
                    //先创建文件所在的各级上级目录
                    createFileDir(targetPath, name)

                    // An existing file at this path is overwritten.
                    outputStream = BufferedOutputStream(FileOutputStream(entryFile))

                    val bufferCache = ByteArray(2048)
                    // ZipInputStream returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry.
                    var len = inputStream.read(bufferCache)
                    while (len >= 0) {
                        outputStream.write(bufferCache, 0, len)
                        len = inputStream.read(bufferCache)
                    }
                    outputStream.close()
                }
                entry = inputStream.nextEntry
            }
        } finally {
            // This closes the last stream opened if the loop stops partway through an entry.
            outputStream?.close()

            // Closing the ZipInputStream also closes sourceInput.
            inputStream.close()
        }

    }

    /**
     * 创建[fileName]在[destPath]下所需的各级上级目录
     * 比如说给定[destPath] = "E:\\123" ,[fileName] ="a/b/c.txt" ,会创建("E:\\123\\a\\b")
     * @param destPath 文件上级的路径
     * @param fileName 文件的相对[destPath] 的路径名(含文件)
     */
    private fun createFileDir(destPath: String, fileName: String) {
        // 指向当前处理到的文件夹对象
        var tempFile = File(destPath)
        // dropLastWhile removes the empty piece left by a trailing "/".
        val dirs = fileName.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // The last piece is the file name, so it is skipped: "x/y.txt" creates only "x", and
        // "c.txt" creates nothing.
        for (i in 0 until dirs.size - 1) {
            val tempString = dirs[i]
            tempFile = File(tempFile, tempString)
            if (!tempFile.exists()) {
                tempFile.mkdirs()
            }
        }
    }
}
