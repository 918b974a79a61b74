/*
 * Resolves the server's directory and file locations. Each subclass supplies root, webapp, conf
 * and the debug flag, and the open properties derive the log, database, backup, web.xml and
 * shiro.ini paths from root or conf. The companion init picks the layout once, on first access to
 * OlapPaths.current, from the resource URL of OlapWebServerMain's package. A jar URL selects the
 * runtime layout; any other URL selects the debug layout, which also redirects user.dir and seeds
 * its conf directory.
 */
package kd.bos.olap.server

import java.io.File
import java.nio.file.Paths

import kd.bos.olap.tools.Res

abstract class OlapPaths {
    /**
     * OLAP 程序根目录
     */
    abstract val root: String

    /**
     * 是否开发模式
     */
    abstract val isDebug: Boolean

    /**
     * Web 根目录
     */
    abstract val webapp: String

    /**
     * 配置文件目录
     */
    abstract val conf: String

    /**
     * 日志目录
     */
    open val olapLogs: String get() = Paths.get(root, "olaplogs").toString()

    /**
     * 数据库目录
     */
    open val database: String get() = Paths.get(root, "database").toString()

    /**
     * 备份目录
     */
    open val backup: String get() = Paths.get(root, "backup").toString()

    /**
     * web.xml 文件
     */
    open val webXml: String get() = Paths.get(conf, "web.xml").toString()

    /**
     * 账号信息
     */
    open val shiroIni: String get() = Paths.get(conf, "shiro.ini").toString()

    companion object {
        /**
         * 正在运行的版本
         */
        val current: OlapPaths

        init {
            val projectName = "bos-olap-webserver"
            // The text before "/bos-olap-webserver" in this URL is the base for both layouts;
            // without it, loading the class throws.
            val resUrl = OlapWebServerMain::class.java.getResource("").toString()
            val endIndex = resUrl.indexOf("/$projectName")
            if (endIndex==-1)
            {
                println("Error path :$resUrl")
                throw RuntimeException(Res.olapWebServerMainException_1)

            }
            if (resUrl.startsWith("jar:")) {
                // The path cut out here is the directory in front of the project name, and its
                // parent becomes the version directory that holds webapp.
                val libPath = resUrl.substring(9, endIndex)
                val path = Paths.get(compatibilityStr(libPath))
                val verPath = path.parent.toString()
                current = RuntimePaths(verPath)
            } else {
                val projectParentPath = resUrl.substring(5, endIndex)
                val projectPath = Paths.get(compatibilityStr(projectParentPath), projectName).toString()
                val paths = DebugPaths(projectPath)
                // From here on the process treats the out directory as its working directory.
                System.setProperty("user.dir", paths.root)
                paths.copyConfToRuntime()
                println("The service is debug mode.")
                current = paths
            }
        }

        /**
         * 处理Java Url路径兼容逻辑
         */
        private fun compatibilityStr(value:String): String{
            var path = value;
            val userDir = System.getProperty("user.dir")
            // Drops the first character when it differs from the working directory's first, e.g.
            // "/C:/olap" against "C:\work" becomes "C:/olap"; equal first characters leave the
            // path unchanged.
            if (userDir.isNotEmpty() && userDir[0] != value[0]) {
                path = path.substring(1)
            }
            return path
        }
    }

// 以下为实现

    private class RuntimePaths(private val verPath: String) : OlapPaths() {
        /**
         * Read once when the instance is built, while the debug layout recomputes root from
         * projectPath on each access.
         */
        override val root: String = System.getProperty("user.dir")
        override val isDebug: Boolean get() = false
        override val webapp: String get() = Paths.get(verPath, "webapp").toString()
        override val conf: String get() = Paths.get(root, "conf").toString()
    }

    private class DebugPaths(private val projectPath: String) : OlapPaths() {
        override val root: String get() = Paths.get(projectPath, "out").toString()
        override val isDebug: Boolean get() = true
        override val webapp: String get() = Paths.get(projectPath, "src", "main", "webapp").toString()
        override val conf: String get() = Paths.get(root, "conf").toString()

        fun copyConfToRuntime() {
            val sourceDir = Paths.get(projectPath, "src", "main", "conf").toFile()
            val destDir = File(this.conf)
            if (!destDir.exists()) {
                destDir.mkdir()
            }
            if (!sourceDir.exists()) {
                throw RuntimeException("not find config.")
            }
            sourceDir.listFiles()?.forEach { item ->
                val file = Paths.get(destDir.toString(), item.name).toFile()
                // Existing files are not overwritten, so edits in the out conf directory persist
                // across restarts. A missing source directory throws only after the destination
                // has been created.
                if (!file.exists()) {

                    item.copyTo(file)
                }
            }
        }
    }

}
