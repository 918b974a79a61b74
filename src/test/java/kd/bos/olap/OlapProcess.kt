/*
 * Runs one server from a private copy of the distribution for a test. The constructor copies the
 * files, sets the port parameter and then runs configure, so callers can edit conf files before
 * start launches the script and polls until an HTTP call answers 200. All HTTP traffic goes
 * through post, which returns an Answer even on error statuses. close stops the process and
 * deletes the copy, including server.log.
 */
package kd.bos.olap

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import org.apache.shiro.crypto.hash.Sha512Hash

/**
 * A copy of the built distribution (target/olap) in a temp folder, started with bin/start.sh on a
 * free loopback port and stopped with TERM, as a user runs it.
 */
class OlapProcess(configure: (OlapProcess) -> Unit = {}) : AutoCloseable {
    val root: File = Files.createTempDirectory("olap").toFile()
    // Binds port 0 to get a free port from the OS, then releases it so the server can bind it.
    val port: Int = ServerSocket(0).use { it.localPort }
    private var process: Process? = null
    val log = File(root, "server.log")

    init {
        // The olap.dist system property overrides target/olap, which is relative to the working
        // directory.
        val dist = File(System.getProperty("olap.dist") ?: "target/olap").toPath()
        // Files.walk visits a folder before its contents, so each folder exists before files are
        // copied into it. COPY_ATTRIBUTES keeps the file permissions, so the scripts in bin/ stay
        // executable.
        Files.walk(dist).forEach { source ->
            val target = root.toPath().resolve(dist.relativize(source).toString())
            if (Files.isDirectory(source)) Files.createDirectories(target)
            else Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES)
        }
        // The port is set before configure, so configure can still override it.
        setParam("port", port.toString())
        configure(this)
    }

    /** Sets a context-param of conf/web.xml. */
    fun setParam(name: String, value: String) {
        val webXml = File(root, "conf/web.xml")
        // Only a parameter already present in web.xml is replaced; an unknown name leaves the file
        // unchanged without error. The name goes into the pattern unescaped. Because the value is
        // added by the lambda, a $ or \ in it is not read as a group reference. For example,
        // setParam("gcTime", "200") rewrites the value between that param-name's param-value tags
        // to 200.
        val regex = Regex("(<param-name>$name</param-name>\\s*<param-value>)[^<]*(</param-value>)")
        webXml.writeText(regex.replace(webXml.readText()) { it.groupValues[1] + value + it.groupValues[2] })
    }

    fun start(): OlapProcess {
        // stdout and stderr are merged into server.log, which failure messages here and in
        // OlapCalls include.
        process = ProcessBuilder(File(root, "bin/start.sh").path).directory(root)
            .redirectErrorStream(true).redirectOutput(log).start()
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            check(process!!.isAlive) { "the server stopped:\n" + log.readText() }
            // A failed connection counts as not ready, so the loop polls every 200 ms for up to 60
            // s and fails at once if the process has died.
            if (runCatching { post("dbmanage/authentication").status == 200 }.getOrDefault(false)) return this
            Thread.sleep(200)
        }
        error("the server did not start:\n" + log.readText())
    }

    /** Sends TERM and waits for the process to end; returns its exit code. */
    fun stop(): Int {
        // Returns 0 when the server was never started or is already stopped, so close after stop
        // is harmless.
        val p = process ?: return 0
        p.destroy()
        check(p.waitFor(30, TimeUnit.SECONDS)) { "the server did not stop on TERM" }
        // Clearing process makes a second stop return 0 instead of waiting on the ended process
        // again.
        process = null
        return p.exitValue()
    }

    /** Runs a program of bin/ with [input] on its standard input; returns its output. */
    fun runTool(script: String, input: String): String {
        val p = ProcessBuilder(File(root, "bin/$script").path).directory(root).redirectErrorStream(true).start()
        // Closing stdin after the write lets the script see end of input. All its output is then
        // read before waiting for it to exit.
        p.outputStream.use { it.write(input.toByteArray()) }
        val output = p.inputStream.readBytes().toString(Charsets.UTF_8)
        check(p.waitFor(60, TimeUnit.SECONDS)) { "$script did not end" }
        return output
    }

    // Header keys are nullable because HttpURLConnection keys the status line with null.
    class Answer(val status: Int, val body: ByteArray, val headers: Map<String?, List<String>>) {
        val text get() = body.toString(Charsets.UTF_8)
    }

    fun post(path: String, body: ByteArray? = null, headers: Map<String, String> = emptyMap()): Answer {
        val conn = URL("http://127.0.0.1:$port/bos-olap-webserver/services/$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        // A null body sends nothing; any other body, even an empty one, is sent with Content-Type
        // text/plain unless the caller gave one.
        if (body != null) {
            conn.doOutput = true
            if (conn.getRequestProperty("Content-Type") == null) conn.setRequestProperty("Content-Type", "text/plain")
            conn.outputStream.use { it.write(body) }
        }
        // Statuses of 400 and above are read from errorStream, which may be null, in which case
        // the body is empty.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return Answer(conn.responseCode, stream?.use { it.readBytes() } ?: ByteArray(0), conn.headerFields)
    }

    fun post(path: String, body: String, headers: Map<String, String> = emptyMap()) = post(path, body.toByteArray(), headers)

    /** Sets the admin password of a new server and returns admin's Authorization header. */
    fun initAdmin(password: String = ADMIN_PASSWORD): String {
        // The password is sent as the hex SHA-512 of "admin:password" salted with the user name. A
        // status other than 200, for example on a server whose password is already set, fails the
        // check.
        check(post("account/setAdminPassword", "", mapOf("password" to hash("admin", password))).status == 200)
        return login("admin", password)
    }

    fun login(user: String, password: String): String {
        // The plain password goes in a header, and the answer's text is the Authorization value
        // used for later calls.
        val answer = post("account/login", "", mapOf("userName" to user, "password" to password, "Content-Type" to "application/json"))
        check(answer.status == 200) { answer.text }
        return answer.text
    }

    override fun close() {
        stop()
        root.deleteRecursively()
    }

    companion object {
        const val ADMIN_PASSWORD = "Admin1234"
        /**
         * Sha512Hash takes the source and salt and hashes once by default, giving 128 hex
         * characters.
         */
        fun hash(user: String, password: String): String = Sha512Hash("$user:$password", user).toHex()
    }
}
