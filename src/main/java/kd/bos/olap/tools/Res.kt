/*
 * Supplies localized message text and prebuilt exceptions for the locale OlapSession reports at
 * the moment of each call. Every property and helper goes through currentBundle, which reads that
 * locale and asks getResourceBundle for the matching webException bundle. Bundles are loaded once
 * per requested locale and kept in a shared concurrent map for the life of the process. The named
 * properties return raw bundle strings. stringFormat and the exception builders take such a string
 * as a format pattern and fill it using the resolved bundle's locale. No string is cached, so a
 * locale change between two calls yields different languages.
 */
package kd.bos.olap.tools

import java.io.IOException
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer.server.OlapSession

object Res {
    /**
     * Keyed by the requested locale, not the bundle's own locale, so after a fallback several keys
     * can point to the same Chinese bundle. Entries are only ever added, never removed.
     */
    private val bundles: ConcurrentHashMap<Locale, ResourceBundle> = ConcurrentHashMap<Locale, ResourceBundle>()

    /**
     * Re-reads OlapSession.currentLocale on every access instead of storing it, so each fetch
     * follows the locale current at that moment.
     */
    val currentBundle: ResourceBundle
        get() {
            val locale = OlapSession.currentLocale
            return getResourceBundle(locale)
        }

    private fun getResourceBundle(locale: Locale) : ResourceBundle
    {
        // Kotlin's getOrPut on a ConcurrentMap does not lock. Two threads asking for an uncached
        // locale at once may both run the loader, but putIfAbsent keeps the first bundle and both
        // callers receive that one.
        return bundles.getOrPut(locale) {
                    try {
                        ResourceBundle.getBundle("webException", locale)
                    } catch (e: MissingResourceException) {
                        // The fallback is stored under the requested locale, so later calls for
                        // that locale reuse the Chinese bundle without retrying. If this lookup
                        // also throws, the clause below does not catch it and nothing is cached.
                        ResourceBundle.getBundle("webException", Locale.CHINESE)
                    } catch (e: Exception) {
                        // Other failures become a plain Exception whose message is a fixed prefix
                        // plus the original exception's string form. No entry is stored, so the
                        // next call tries again.
                        throw Exception("获取资源发生错误:" + e)
                    }
                }
    }

    /**
     * The key is not looked up; it is used directly as the Formatter pattern, so callers pass text
     * already fetched from a property below. The locale is that of the resolved bundle, not the
     * session. For example, if FRENCH falls back to the Chinese bundle, %.2f with 1.5 gives 1.50
     * rather than 1,50.
     */
    fun stringFormat(key: String, vararg args: Any?): String {
        val locale = currentBundle.locale
        return java.lang.String.format(locale, key, *args)
    }

    /**
     * Builds the exception but does not throw it, so the caller writes throw
     * Res.getRuntimeException(...). The message is formatted as in stringFormat.
     */
    fun getRuntimeException(key: String, vararg args: Any?): RuntimeException {
        val locale = currentBundle.locale
        val s = java.lang.String.format(locale, key, *args)
        return RuntimeException(s)
    }

    fun getIOException(key: String, vararg args: Any?): IOException {
        val locale = currentBundle.locale
        val s = java.lang.String.format(locale, key, *args)
        return IOException(s)
    }

    /**
     * Each property fetches its key anew from the current bundle. getString throws
     * MissingResourceException if the key is absent from the bundle and its parents, so the key
     * strings must match the bundle entries exactly, whatever the property is called.
     */
    val accountServiceException_1: String get() {
        return currentBundle.getString("AccountServiceException_1")
    }

    val accountServiceException_2: String get() {
        return currentBundle.getString("AccountServiceException_2")
    }

    val accountServiceException_3: String get() {
        return currentBundle.getString("AccountServiceException_3")
    }

    val accountServiceException_4: String get() {
        return currentBundle.getString("AccountServiceException_4")
    }

    val accountServiceException_5: String get() {
        return currentBundle.getString("AccountServiceException_5")
    }

    val accountServiceException_6: String get() {
        return currentBundle.getString("AccountServiceException_6")
    }

    val accountServiceException_7: String get() {
        return currentBundle.getString("AccountServiceException_7")
    }

    val accountServiceException_8: String get() {
        return currentBundle.getString("AccountServiceException_8")
    }

    val fileToolException_1: String get() {
        return currentBundle.getString("FileToolException_1")
    }

    val fileToolException_2: String get() {
        return currentBundle.getString("FileToolException_2")
    }

    val fileToolException_3: String get() {
        return currentBundle.getString("FileToolException_3")
    }

    val fileToolException_4: String get() {
        return currentBundle.getString("FileToolException_4")
    }

    val httpOlapSessionException_1: String get() {
        return currentBundle.getString("HttpOlapSessionException_1")
    }

    val httpCommandExecutorException_1: String get() {
        return currentBundle.getString("HttpCommandExecutorException_1")
    }

    val httpCommandExecutorException_2: String get() {
        return currentBundle.getString("HttpCommandExecutorException_2")
    }

    val httpCommandExecutorException_3: String get() {
        return currentBundle.getString("HttpCommandExecutorException_3")
    }

    val httpCommandExecutorException_4: String get() {
        return currentBundle.getString("HttpCommandExecutorException_4")
    }

    val httpCommandExecutorException_5: String get() {
        return currentBundle.getString("HttpCommandExecutorException_5")
    }

    val httpCommandExecutorException_6: String get() {
        return currentBundle.getString("HttpCommandExecutorException_6")
    }

    val httpCommandExecutorException_7: String get() {
        return currentBundle.getString("HttpCommandExecutorException_7")
    }

    val HttpCommandExecutorException_8: String get() {
        return currentBundle.getString("HttpCommandExecutorException_8")
    }

    val HttpCommandExecutorException_9: String get() {
        return currentBundle.getString("HttpCommandExecutorException_9")
    }

    val HttpDownloadCommandExecutorException_1: String get() {
        return currentBundle.getString("HttpDownloadCommandExecutorException_1")
    }

    val HttpDeleteVersionCommandExecutorException_1: String get() {
        return currentBundle.getString("HttpDeleteVersionCommandExecutorException_1")
    }

    val HttpUpgradeServerCommandExecutorException_1: String get() {
        return currentBundle.getString("HttpUpgradeServerCommandExecutorException_1")
    }

    val HttpUpgradeServerCommandExecutorException_2: String get() {
        return currentBundle.getString("HttpUpgradeServerCommandExecutorException_2")
    }

    val HttpUpgradeServerCommandExecutorException_3: String get() {
        return currentBundle.getString("HttpUpgradeServerCommandExecutorException_3")
    }

    val HttpUpgradeServerCommandExecutorException_4: String get() {
        return currentBundle.getString("HttpUpgradeServerCommandExecutorException_4")
    }

    val HttpUpgradeServerCommandExecutorException_5: String get() {
        return currentBundle.getString("HttpUpgradeServerCommandExecutorException_5")
    }

    val FileDownloaderException_1: String get() {
        return currentBundle.getString("FileDownloaderException_1")
    }

    val FileDownloaderException_2: String get() {
        return currentBundle.getString("FileDownloaderException_2")
    }

    val FileDownloaderException_3: String get() {
        return currentBundle.getString("FileDownloaderException_3")
    }

    val httpRecoveryCommandExecutorException_1: String get() {
        return currentBundle.getString("HttpRecoveryCommandExecutorException_1")
    }

    val olapWebServerMainException_1: String get() {
        return currentBundle.getString("OlapWebServerMainException_1")
    }

    val OlapTransactionLogPluginException_1: String get() {
        return currentBundle.getString("OlapTransactionLogPluginException_1")
    }

    val ZipToolException_1: String get() {
        return currentBundle.getString("ZipToolException_1")
    }

    val ZipToolException_2: String get() {
        return currentBundle.getString("ZipToolException_2")
    }

    val ZipToolException_3: String get() {
        return currentBundle.getString("ZipToolException_3")
    }

    val DBManageServerException_1: String get() {
        return currentBundle.getString("DBManageServerException_1")
    }

    val OlapTrace_1: String get() {
        return currentBundle.getString("OlapTrace_1")
    }

    val threadName: String get() {
        return currentBundle.getString("ThreadName")
    }

    val commandType: String get() {
        return currentBundle.getString("CommandType")
    }
    val commandId: String get() {
        return currentBundle.getString("CommandId")
    }
    val totalTime: String get() {
        return currentBundle.getString("TotalTime")
    }
    val prepareTime: String get() {
        return currentBundle.getString("PrepareTime")
    }
    val waitingReadLock: String get() {
        return currentBundle.getString("WaitingReadLock")
    }
    val computing: String get() {
        return currentBundle.getString("Computing")
    }
    val waitingWriteLock: String get() {
        return currentBundle.getString("WaitingWriteLock")
    }
    val writing: String get() {
        return currentBundle.getString("Writing")
    }
    val ending: String get() {
        return currentBundle.getString("Ending")
    }
    val selectNumber: String get() {
        return currentBundle.getString("SelectNumber")
    }

    val shiroHelperException_1: String get() {
        return currentBundle.getString("ShiroHelperException_1")
    }
    val shiroHelperException_2: String get() {
        return currentBundle.getString("ShiroHelperException_2")
    }
    val shiroHelperException_3: String get() {
        return currentBundle.getString("ShiroHelperException_3")
    }
    val shiroHelperException_4: String get() {
        return currentBundle.getString("ShiroHelperException_4")
    }
    val shiroHelperException_5: String get() {
        return currentBundle.getString("ShiroHelperException_5")
    }

    /**
     * The key is spelled WritenNumber and differs from the property name. Renaming the property
     * leaves the lookup unchanged, and the bundle entry must keep this spelling.
     */
    val writtenNumber: String get() {
        return currentBundle.getString("WritenNumber")
    }

}
