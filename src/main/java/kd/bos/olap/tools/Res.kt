package kd.bos.olap.tools

import java.io.IOException
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer.server.OlapSession

/**
 * Localized message lookups for the current session's locale. Each getter throws
 * MissingResourceException from ResourceBundle when its key is absent from the resolved bundle.
 */
object Res {
    /**
     * Holds one bundle per requested locale and is shared across threads. Entries are never
     * evicted.
     */
    private val bundles: ConcurrentHashMap<Locale, ResourceBundle> = ConcurrentHashMap<Locale, ResourceBundle>()

    /**
     * Resolved on every access, so each call follows the calling session's locale rather than one
     * fixed at startup.
     */
    val currentBundle: ResourceBundle
        get() {
            val locale = OlapSession.currentLocale
            return getResourceBundle(locale)
        }

    private fun getResourceBundle(locale: Locale) : ResourceBundle
    {
        // getOrPut on a ConcurrentMap stores only one value per key. The loader may still run more
        // than once when threads race on the first access, which does no harm because loading
        // gives the same result each time.
        return bundles.getOrPut(locale) {
                    try {
                        ResourceBundle.getBundle("webException", locale)
                    } catch (e: MissingResourceException) {
                        // A locale with no bundle is served the Chinese bundle, cached under the
                        // requested locale, so later calls skip the failed lookup. If the Chinese
                        // bundle is missing too, that exception propagates, because the sibling
                        // catch below does not see exceptions thrown from this block.
                        ResourceBundle.getBundle("webException", Locale.CHINESE)
                    } catch (e: Exception) {
                        // Other load failures are rethrown with the cause only folded into the
                        // message text. Nothing is cached, so the next call retries.
                        throw Exception("获取资源发生错误:" + e)
                    }
                }
    }

    /**
     * The key here is the format pattern itself, not a bundle key. Formatting uses the resolved
     * bundle's locale, which can differ from the session locale after the fallback above.
     */
    fun stringFormat(key: String, vararg args: Any): String {
        val locale = currentBundle.locale
        return java.lang.String.format(locale, key, *args)
    }

    /**
     * Formats like stringFormat. The exception is returned, not thrown, so callers write throw
     * Res.getRuntimeException(...).
     */
    fun getRuntimeException(key: String, vararg args: Any): RuntimeException {
        val locale = currentBundle.locale
        val s = java.lang.String.format(locale, key, *args)
        return RuntimeException(s)
    }

    /**
     * Same as getRuntimeException, but yields a checked IOException for I/O paths.
     */
    fun getIOException(key: String, vararg args: Any): IOException {
        val locale = currentBundle.locale
        val s = java.lang.String.format(locale, key, *args)
        return IOException(s)
    }

    fun getAccountServiceException_1(): String {
        return currentBundle.getString("AccountServiceException_1")
    }

    fun getAccountServiceException_2(): String {
        return currentBundle.getString("AccountServiceException_2")
    }

    fun getAccountServiceException_3(): String {
        return currentBundle.getString("AccountServiceException_3")
    }

    fun getAccountServiceException_4(): String {
        return currentBundle.getString("AccountServiceException_4")
    }

    fun getAccountServiceException_5(): String {
        return currentBundle.getString("AccountServiceException_5")
    }

    fun getAccountServiceException_6(): String {
        return currentBundle.getString("AccountServiceException_6")
    }

    fun getAccountServiceException_7(): String {
        return currentBundle.getString("AccountServiceException_7")
    }

    fun getAccountServiceException_8(): String {
        return currentBundle.getString("AccountServiceException_8")
    }

    fun getFileToolException_1(): String {
        return currentBundle.getString("FileToolException_1")
    }

    fun getFileToolException_2(): String {
        return currentBundle.getString("FileToolException_2")
    }

    fun getFileToolException_3(): String {
        return currentBundle.getString("FileToolException_3")
    }

    fun getFileToolException_4(): String {
        return currentBundle.getString("FileToolException_4")
    }

    fun getHttpOlapSessionException_1(): String {
        return currentBundle.getString("HttpOlapSessionException_1")
    }

    fun getHttpCommandExecutorException_1(): String {
        return currentBundle.getString("HttpCommandExecutorException_1")
    }

    fun getHttpCommandExecutorException_2(): String {
        return currentBundle.getString("HttpCommandExecutorException_2")
    }

    fun getHttpCommandExecutorException_3(): String {
        return currentBundle.getString("HttpCommandExecutorException_3")
    }

    fun getHttpCommandExecutorException_4(): String {
        return currentBundle.getString("HttpCommandExecutorException_4")
    }

    fun getHttpCommandExecutorException_5(): String {
        return currentBundle.getString("HttpCommandExecutorException_5")
    }

    fun getHttpCommandExecutorException_6(): String {
        return currentBundle.getString("HttpCommandExecutorException_6")
    }

    fun getHttpCommandExecutorException_7(): String {
        return currentBundle.getString("HttpCommandExecutorException_7")
    }

    fun getHttpCommandExecutorException_8(): String {
        return currentBundle.getString("HttpCommandExecutorException_8")
    }

    fun getHttpCommandExecutorException_9(): String {
        return currentBundle.getString("HttpCommandExecutorException_9")
    }

    fun getHttpDownloadCommandExecutorException_1(): String {
        return currentBundle.getString("HttpDownloadCommandExecutorException_1")
    }

    fun getHttpDeleteVersionCommandExecutorException_1(): String {
        return currentBundle.getString("HttpDeleteVersionCommandExecutorException_1")
    }

    fun getHttpUpgradeServerCommandExecutorException_1(): String {
        return currentBundle.getString("HttpUpgradeServerCommandExecutorException_1")
    }

    fun getHttpUpgradeServerCommandExecutorException_2(): String {
        return currentBundle.getString("HttpUpgradeServerCommandExecutorException_2")
    }

    fun getHttpUpgradeServerCommandExecutorException_3(): String {
        return currentBundle.getString("HttpUpgradeServerCommandExecutorException_3")
    }

    fun getHttpUpgradeServerCommandExecutorException_4(): String {
        return currentBundle.getString("HttpUpgradeServerCommandExecutorException_4")
    }

    fun getHttpUpgradeServerCommandExecutorException_5(): String {
        return currentBundle.getString("HttpUpgradeServerCommandExecutorException_5")
    }

    fun getFileDownloaderException_1(): String {
        return currentBundle.getString("FileDownloaderException_1")
    }

    fun getFileDownloaderException_2(): String {
        return currentBundle.getString("FileDownloaderException_2")
    }

    fun getFileDownloaderException_3(): String {
        return currentBundle.getString("FileDownloaderException_3")
    }

    fun getHttpRecoveryCommandExecutorException_1(): String {
        return currentBundle.getString("HttpRecoveryCommandExecutorException_1")
    }

    fun getOlapWebServerMainException_1(): String {
        return currentBundle.getString("OlapWebServerMainException_1")
    }

    fun getOlapTransactionLogPluginException_1(): String {
        return currentBundle.getString("OlapWebServerMainException_1")
    }

    fun getZipToolException_1(): String {
        return currentBundle.getString("ZipToolException_1")
    }

    fun getZipToolException_2(): String {
        return currentBundle.getString("ZipToolException_2")
    }

    fun getZipToolException_3(): String {
        return currentBundle.getString("ZipToolException_3")
    }

    fun getDBManageServerException_1(): String {
        return currentBundle.getString("DBManageServerException_1")
    }

    fun getOlapTrace_1(): String {
        return currentBundle.getString("OlapTrace_1")
    }

    fun getThreadName(): String {
        return currentBundle.getString("ThreadName")
    }

    fun getCommandType(): String {
        return currentBundle.getString("CommandType")
    }
    fun getCommandId(): String {
        return currentBundle.getString("CommandId")
    }
    fun getTotalTime(): String {
        return currentBundle.getString("TotalTime")
    }
    fun getPrepareTime(): String {
        return currentBundle.getString("PrepareTime")
    }
    fun getWaitingReadLock(): String {
        return currentBundle.getString("WaitingReadLock")
    }
    fun getComputing(): String {
        return currentBundle.getString("Computing")
    }
    fun getWaitingWriteLock(): String {
        return currentBundle.getString("WaitingWriteLock")
    }
    fun getWriting(): String {
        return currentBundle.getString("Writing")
    }
    fun getEnding(): String {
        return currentBundle.getString("Ending")
    }
    fun getSelectNumber(): String {
        return currentBundle.getString("SelectNumber")
    }

    fun getShiroHelperException_1(): String {
        return currentBundle.getString("ShiroHelperException_1")
    }
    fun getShiroHelperException_2(): String {
        return currentBundle.getString("ShiroHelperException_2")
    }
    fun getShiroHelperException_3(): String {
        return currentBundle.getString("ShiroHelperException_3")
    }
    fun getShiroHelperException_4(): String {
        return currentBundle.getString("ShiroHelperException_4")
    }
    fun getShiroHelperException_5(): String {
        return currentBundle.getString("ShiroHelperException_5")
    }

    fun getWritenNumber():String{
        return currentBundle.getString("WritenNumber")
    }

}
