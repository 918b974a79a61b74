/*
 * Boots the OLAP web service on Jetty. It exits on a VM whose name lacks "64-Bit", then migrates
 * the Shiro ini file (and, for the old layout, strips the Shiro listener and filter block from
 * web.xml). It reads the port and dynamic-calc flag from web.xml init params, deploys one web app
 * with a WebSocket trace endpoint, and blocks on the server. Migration must come before the web
 * app starts, because the app loads its Shiro config from that same ini file.
 */
package kd.bos.olap.server

import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.IOException
import kotlin.system.exitProcess

import kd.bos.olap.logTrace.OlapTraceServer
import kd.bos.olap.tools.IniWriter
import kd.bos.olap.tools.KillHandler
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer.common.setDynamicCalcEnabled

import org.apache.shiro.config.Ini
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.handler.ContextHandlerCollection
import org.eclipse.jetty.webapp.WebAppContext
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer

object OlapWebServerMain {
    private val olapPaths: OlapPaths = OlapPaths.current

    /**
     * Set only after startServer returns; a failed start exits the process, so this stays null in
     * that case.
     */
    var currentServer:Server? = null

    @JvmStatic
    fun main(args: Array<String>) {
        // Runs before argument parsing, so an unsuitable VM ends with status 1 before any file is
        // touched.
        checkJDK()
        val commandLine = CommandLineParser(args)
        val time = System.currentTimeMillis()
        println("==============================================================================================")
        println("Kingdee MDD Server Starting....")
        val server = startServer(commandLine)
        currentServer = server
        println(String.format("Kingdee MDD Server started (in %s ms)", System.currentTimeMillis() - time))
        println("==============================================================================================")
        // Blocks the main thread until the Jetty server stops.
        server.join()
    }

    private fun checkJDK() {
        val arch = System.getProperty("java.vm.name")
        // Only the VM name text is examined; any name without "64-Bit" ends the process with
        // status 1.
        if (!arch.contains("64-Bit")) {
            println("current arch is:$arch，not is JDK-64Bit")
            exitProcess(1)
        }
    }

    private fun startServer(commandLine: CommandLineParser): Server {
        // Must precede building the context, which points shiroConfigLocations at the same ini
        // this rewrites.
        upgradeShiroIni()
        KillHandler.registerSignal("TERM")
        System.setProperty("file.encoding", "utf8")
        setDynamicCalcEnabled(getDynamicCalcEnabled())
        val port = getPort(commandLine)
        // The resolved port is published as a system property before the server starts.
        System.setProperty("serviceport", port.toString())
        val server = Server(port)
        println("Runtime path   : ${olapPaths.root}")

        val contexts = ContextHandlerCollection()
        val context = WebAppContext()
        context.setInitParameter("shiroConfigLocations", "file://" + olapPaths.shiroIni)
        val configPath = olapPaths.conf
        println("Config path    : $configPath")
        val webappPath = olapPaths.webapp
        println("Webapp path    : $webappPath")
        context.descriptor = olapPaths.webXml
        context.resourceBase = webappPath
        context.contextPath = "/bos-olap-webserver" // olap部署路径
        // Classes on the server's own classpath take precedence over those bundled in the web app.
        context.setParentLoaderPriority(true)
        contexts.addHandler(context)
        server.handler = contexts

        // The WebSocket container is attached to the context before start so the trace endpoint is
        // registered when the app comes up.
        val wscontainer = WebSocketServerContainerInitializer.initialize(context)
        wscontainer.addEndpoint(OlapTraceServer::class.java)

        try {
            server.start()
            return server
        } catch (ex: IOException) { // Jetty wraps the BindException of a taken port
            System.err.println(ex)
            exitProcess(1)
        }
    }

    private fun getPort(commandLine: CommandLineParser): Int {
        // Throws if the command line has no "port" argument or it is not an integer.
        var port = commandLine.getArg("port")!!.toInt()
        val portStr = XmlTool.getInitParamByKey(olapPaths.webXml, "port")
        // A missing or non-integer value keeps the default from the command line (8080).
        val portInt = portStr?.toIntOrNull()
        if(portStr != null && portInt != null){
            port = portInt
        }
        println("MDD port       : $port")
        return port
    }

    private fun getDynamicCalcEnabled(): Boolean {
        val dynamicCalcEnabledStr = XmlTool.getInitParamByKey(olapPaths.webXml, "dynamicCalc")
        // toBoolean is true only for "true" in any letter case; a missing or other value gives
        // false.
        val dynamicCalcEnabled = dynamicCalcEnabledStr != null && dynamicCalcEnabledStr.toBoolean()
        if (dynamicCalcEnabled) {
            println("The service enabled dynamic computing")
        } else {
            println("The service disabled dynamic computing")
        }
        return dynamicCalcEnabled
    }

    /**
     * 兼容低版本升级：升级shiro.ini文件，并在需要时升级web.xml
     */
    private fun upgradeShiroIni(){
        val ini = Ini.fromResourcePath(olapPaths.shiroIni)
        var isChange = false
        var hasAutoProxy = false
        // A [main] section marks the old realm layout, which also triggers the web.xml migration.
        if(ini.containsKey("main")){
            // 老的 realms配置
            upgradeWebXML()// 升级web.xml
            ini.removeSection("main")// 清除老的main section
            ini.removeSection("urls")// 清除urls section
            isChange = true
        }
        val users = ini.getSection("users")
        // Values are "password,roles"; only the part before the first comma is treated as the
        // password.
        for (user in users.entries) {
            val value = user.value
            val values = value.split(",", limit = 2)
            val password = values[0]
            if(password.isEmpty() && user.key == "admin"){
                continue
            }
            // Any password not 128 characters long is taken as plain text and replaced by its
            // derived key, keeping the role list; "secret,admin" becomes "<key>,admin".
            if(password.length != 128){
                // 原端密码
                isChange = true
                val encryptedPassword = OlapSecurityManager.getEncryptionKey(user.key, password)
                if (values.size >= 2) {
                    user.setValue(encryptedPassword + "," + values[1])
                } else {
                    user.setValue(encryptedPassword)
                }
            }
            if(user.key == "autoProxy"){
                hasAutoProxy = true
            }
        }
        // A missing autoProxy user is added with the reader role plus its own autoProxy role and
        // permission.
        if(!hasAutoProxy){
            // 增加proxy用户
            isChange = true
            users["autoProxy"] = "" + OlapSecurityManager.getEncryptionKey("autoProxy", OlapSecurityManager.AUTOPROXY_PASSWORD) + ",reader,autoProxy"
            val roles = ini.getSection("roles")
            roles["autoProxy"] = "cube:autoProxy"
        }
        // The ini is rewritten only when a section was removed, a password converted or autoProxy
        // added.
        if(isChange){
            IniWriter.save(ini, olapPaths.shiroIni)
        }
    }

    private fun upgradeWebXML(){
        // The exact old Shiro block; it is matched against web.xml with all line breaks removed.
        val original = """    <!-- shiro config start-->
    <listener>
        <listener-class>org.apache.shiro.web.env.EnvironmentLoaderListener</listener-class>
    </listener>
    <filter>
        <filter-name>ShiroFilter</filter-name>
        <filter-class>org.apache.shiro.web.servlet.ShiroFilter</filter-class>
    </filter>
    <filter-mapping>
        <filter-name>ShiroFilter</filter-name>
        <url-pattern>/*</url-pattern>
    </filter-mapping>
    <!-- shiro config end -->"""

        val sb = StringBuilder()

        var needUpgrade = false
        // readLines drops the original line endings, and appendln writes the platform separator on
        // rewrite.
        InputStreamReader(File(olapPaths.webXml).inputStream(), Charsets.UTF_8).use {
            val lines = it.readLines().iterator()
            while (lines.hasNext()){
                val line = lines.next()
                // The start marker must match exactly, including its four-space indent.
                if(line == "    <!-- shiro config start-->"){
                    val checkString = StringBuilder()
                    checkString.appendln(line)
                    // The pre-decrement loop reads at most 12 more lines. These lines never go
                    // into sb, so the file is rewritten only if they matched the block.
                    var checkCount = 12 // the lines of the block after its start line
                    while (--checkCount >=0 && lines.hasNext()){
                        val checkLine = lines.next()
                        checkString.appendln(checkLine)
                    }
                    // 比较时忽略换行符
                    if(checkString.toString().replace("\r", "").replace("\n", "") == original.replace("\r", "").replace("\n", "")){
                        needUpgrade = true
                    }
                }else{
                    sb.appendln(line)
                }
            }
        }
        if(needUpgrade){
            // 写入去掉Shiro配置后的web.xml
            val tmpWebXml = olapPaths.webXml + ".tmp"
            OutputStreamWriter(FileOutputStream(File(tmpWebXml)), Charsets.UTF_8).use {
                it.write(sb.toString())
                it.flush()
            }
            File(olapPaths.webXml).delete()
            File(tmpWebXml).renameTo(File(olapPaths.webXml))
        }
    }
}
