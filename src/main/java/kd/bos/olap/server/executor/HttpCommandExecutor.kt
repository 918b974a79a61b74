/*
 * Base for the HTTP OLAP commands: execute runs the subclass's executeCore inside a new
 * OlapContext, surrounded by session setup, checks, logging and cleanup. The order is initSession
 * (client version, language, login, permission check), then executeBefore (free-space check,
 * optional timeout or cancel token, extension properties, trace record), then executeCore, then
 * executeAfter (profile, trace and timing logs). A throwable goes to executeException, which logs
 * it and writes an error body whose format depends on the client's major version. close is handed
 * to newContext as the closing step. The command id and start time are fixed when the executor is
 * constructed.
 */
package kd.bos.olap.server.executor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.logTrace.CommandLog
import kd.bos.olap.logTrace.OlapTrace
import kd.bos.olap.schedule.MasterSlaveRole
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.HttpOlapSession
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.ExceptionInfo
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.storages.plugins.CommandExtendContext

import org.apache.shiro.authz.UnauthorizedException
import org.apache.shiro.subject.Subject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Olap Rest Command Base.
 * 所有HttpCommand的基类。
 *
 * @param request HttpServletRequest
 */
abstract class HttpCommandExecutor(protected val request: HttpServletRequest
                                   , protected val response: HttpServletResponse
                                   , val currentServer: HttpOlapServer) {
    /**
     * A missing cubeName header yields an empty string, so logPrefix and the trace check still get
     * a non-null cube name.
     */
    val cubeName: String = (request.getHeader("cubeName") ?: "")
    protected val server: OlapServer = currentServer.olapServer
    protected val olapTrace: OlapTrace = currentServer.olapTrace
    val session: HttpOlapSession = HttpOlapSession(cubeName)
    /**
     * Taken from the shared counter at construction, so each executor gets a distinct id even if
     * it fails before executeCore.
     */
    val commandId: Long = currentServer.nextCommandId.incrementAndGet()
    private var _cmdLog: CommandLog? = null
    /**
     * Set at construction, so executeTime and the trace start time also count any delay before
     * execute is called.
     */
    private var startDate: Date = Date()

    /**
     * 返回执行命令
     * @return 打印命令时使用
     */
    abstract val commandStr: String

    /**
     * Subclasses that return a structured command have it written by writeProfileLog; otherwise
     * the executor itself is written.
     */
    protected open val command: CommandInfo?
        get() = null

    abstract val action: String


    /**
     * 返回执行日志打印前缀
     *
     * @return 执行日志打印前缀
     */
    private val logPrefix: String
        get() = "$cmdName#$cubeName"

    /**
     * 获取命令名称
     * @return 命令名称
     */
    protected open val cmdName: String?
        get() = javaClass.simpleName

    /**
     * 获取事务版本
     *
     * @return 事务版本
     */
    protected val transactionVersion: Long
        get() {
            // Only works once session.context is set; otherwise it throws a runtime exception
            // built from the resource message.
            val context = session.context
            if (context != null) return context.transactionVersion
            throw Res.getRuntimeException(Res.httpCommandExecutorException_7)
        }

    /**
     * Timeout wins over cancel in executeBefore; both flags default to off.
     */
    protected open val isSupportedTimeout: Boolean
        get() = false

    protected open val isSupportedCancel: Boolean
        get() = false

    private var _cancelToken: ICancellable? = null

    val cancelToken: ICancellable?
        get() = _cancelToken

    /**
     * Stores the token so cancelToken exposes it, and pushes it on OlapContext; the caller then
     * pushes a wrapped form of the same token as well.
     */
    private fun pushCancellable(): ICancellable {
        val token = CancellableToken.createCancellable()
        _cancelToken = token
        OlapContext.push(token)
        return token
    }

    private var _currentUser: Subject? = null

    fun execute(): String {
        // No initial token is given; executeException turns failures into a response, and
        // closeFunc does the cleanup.
        return OlapContext.newContext(null as CancellableToken?, executeFunc, executeException, closeFunc)
    }

    /**
     * Login and the permission check run before any server check or command work, and executeAfter
     * runs only if executeCore returns normally.
     */
    private val executeFunc: (() -> String)
        get() = {
            initSession()
            executeBefore()
            val result = executeCore()
            executeAfter()
            result
        }

    private val closeFunc: () -> Unit
        get() = this::close

    /**
     * 执行命令
     */
    abstract fun executeCore(): String
    /**
     * The trace record gets the exception's JSON before the error is logged; the returned string
     * is empty because the error body is written straight to the response.
     */
    private val executeException: (e: Throwable) -> String
        get() = { e ->
            putTraceLog(e)
            log.error("$logPrefix#$commandId#$commandStr", e)
            getErrorMessage(e)
        }

    private fun getErrorMessage(e: Throwable): String {
        // Major version 1 gets a 200 plain-text message with a short stack; any other version gets
        // a 500 with the JSON form of ExceptionInfo.
        when (session.clientVersion.majorVersion) {
            1 -> {
                val errorMsg: String = getOldExceptionString(e)
                setResponse(HttpServletResponse.SC_OK, "text/plain", errorMsg)
            }
            else -> {
                val errorMsg: String = getExceptionString(e)
                setResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "application/json", errorMsg)
            }
        }
        return ""
    }

    private fun setResponse(status: Int, contentType: String, errorMsg: String) {
        // A committed response can no longer take a new status or body, so a 500 then falls back
        // to sendError; a 200 still writes its text to the stream.
        if (response.isCommitted && status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
            response.sendError(status)
        } else {
            response.status = status
            response.contentType = contentType
            response.characterEncoding = "UTF-8"
            response.outputStream.println(errorMsg)
            response.outputStream.flush()
        }
    }

    /**
     * 执行前
     */
    private fun executeBefore() {
        // Runs before any token is pushed, so a failure here skips the cancel setup entirely.
        currentServer.olapServer.checkExecuteByFreeSpace()
        if (isSupportedTimeout) {
            // Both the timeout wrapper and its inner token end up on OlapContext.
            OlapContext.push(CancellableToken.withTimeout(pushCancellable()))
        } else if (isSupportedCancel) {
            OlapContext.push(CancellableToken.toContinueToken(pushCancellable()))
        }
        // close later calls end on the same container to undo this registration.
        currentServer.commandExecuteContainer.setCurrentExecutor(this)
        val extPropertiesString = request.getHeader("extProperties")
        if (extPropertiesString != null && extPropertiesString.length > 0) {
            // The header must be a JSON object, and its values are cast to strings without checks;
            // malformed JSON throws into executeException.
            val extProperties = JsonHelper.mapper.readValue(extPropertiesString, HashMap::class.java) as Map<String, String>
            OlapContext.push(CommandExtendContext(extProperties))
        }
        // The record exists only when tracing is on for this cube; otherwise putTraceLog does
        // nothing.
        if (olapTrace.isEnabled(cubeName)) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val startTime = dateFormat.format(startDate)
            _cmdLog = CommandLog(cubeName, startTime, 0.0f, null)
        }
    }

    /**
     * 执行后
     */
    protected open fun executeAfter() {
        // The profile is written only when the session has a context.
        writeProfileLog()
        putTraceLog(null)
        val time = executeSecondsTime
        if (log.isInfoEnabled) {
            // Without a context this falls back to -1, so the log shows the command id instead;
            // for example, version 57 logs cmdName#cube#57.
            val transactionVersion = session.context?.transactionVersion ?: -1L
            log.info(
                    (if (transactionVersion > 0) "$logPrefix#$transactionVersion"
                    else "$logPrefix#$commandId"))
        }
        //如果执行时间大于2秒，则将命令描述打印在文件中
        if (time > 2) log.warn("$logPrefix#$time s.#$commandStr")
    }

    /**
     * 写入到Profile日志
     */
    private fun writeProfileLog() {
        val ctx = session.context
        if (ctx != null) {
            // Prefers the subclass's structured command; otherwise the executor itself is written.
            val cmd = command
            if (cmd != null) currentServer.olapProfile.write(cubeName, action, commandId, cmd, ctx)
            else currentServer.olapProfile.write(cubeName, action, commandId, this, ctx)
        }
    }

    private fun initSession() {
        session.clientVersion = clientVersion
        OlapContext.push(currentLanguage)
        login()
        assertAction()
    }

    /**
     * 认证当前命令的安全资源。
     */
    protected open fun assertAction() {
        // Only an explicit false from isPermitted throws; when no user is stored, the check
        // passes.
        if (_currentUser?.isPermitted(action) == false) throw UnauthorizedException(Res.httpOlapSessionException_1)
    }

    protected open fun login() {
        val authorization = request.getHeader("Authorization")
        val securityManager = currentServer.securityManager
        _currentUser = securityManager.loginByAuthorization(authorization)
    }

    protected open fun close() {
        // Ends this executor's registration in the container and logs out the user if login stored
        // one.
        currentServer.commandExecuteContainer.end()
        _currentUser?.logout()
    }

    /**
     * 获取客户端版本
     * @return 客户端版本
     */
    private val clientVersion: Version
        get() {
            val clientVersion = request.getHeader("ClientVersion")
            // The header is parsed by Version.createVersion; when it is missing or empty,
            // HttpOlapSession.oneVersion is used.
            if (clientVersion != null && clientVersion.length > 0) return Version.createVersion(clientVersion)
            return HttpOlapSession.oneVersion
        }

    /**
     * 获取客户端语言
     *
     * @return 客户端语言
     */
    private val currentLanguage: Locale
        get() {
            val language = request.getHeader("Accept-Language")
            // The raw header value becomes the Locale's language as a whole, without splitting
            // lists or weights; when it is missing or empty, the JVM default is used.
            if (language != null && language.length > 0) return Locale(language)
            return Locale.getDefault()
        }

    /**
     * 得到之前版本的异常信息
     *
     * @param e 异常
     * @return 异常信息
     */
    private fun getOldExceptionString(e: Throwable): String {
        // Keeps at most five stack frames after the message line: an exception with 3 frames
        // prints all 3, and one with 20 prints the first 5.
        var rtnLine = 5
        val sb = StringBuffer()
        val lineSeparator = System.lineSeparator()
        sb.append("status is error: ").append(e.message).append(lineSeparator)
        val stackTraceElements = e.stackTrace
        if (stackTraceElements.size < rtnLine) rtnLine = stackTraceElements.size
        for (i in 0 until rtnLine) sb.append(stackTraceElements[i].toString()).append(lineSeparator)
        return sb.toString()
    }

    private fun getExceptionString(e: Throwable): String {
        val exInfo = ExceptionInfo(e)
        val mapper = JsonHelper.mapper
        return mapper.writeValueAsString(exInfo)
    }

    private fun putTraceLog(ex: Throwable?) {
        // Skipped when tracing was off in executeBefore, or when the failure came before the
        // record was created.
        if (_cmdLog != null) {
            val time = executeSecondsTime
            _cmdLog!!.commandStr = commandStr
            _cmdLog!!.spendTime = time
            // A success records the constant "true" whatever executeCore returned; a failure
            // records the exception's JSON.
            _cmdLog!!.returnStr = if (ex == null) rtnValue else getExceptionString(ex)
            olapTrace.putLog(_cmdLog!!)
        }
    }

    val executeTime: Long
        get() = Date().time - startDate.time
    /**
     * Divides milliseconds by 1000; for example, 2500 ms gives 2.5, which triggers the
     * more-than-2-seconds warning.
     */
    private val executeSecondsTime: Float
        get() = executeTime.toFloat() / 1000.0f

    protected fun checkReadOnlyMode() {
        // Rejects the command when this server's role is Slave.
        if (currentServer.masterSlaveRole == MasterSlaveRole.Slave) throw Res.getRuntimeException(Res.httpCommandExecutorException_7)
    }

    companion object {
        const val rtnValue = "true"
        /**
         * All executors share the logger named ServerLog.
         */
        private val log: Logger = LoggerFactory.getLogger("ServerLog")
    }
}
