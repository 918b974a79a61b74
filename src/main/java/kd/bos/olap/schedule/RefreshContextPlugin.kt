/*
 * Re-reads init parameters from the server's web.xml whenever its modification time changes and
 * pushes them into shared runtime settings: the computing timeout and default worker count, plus
 * BackupFlow's retain days and minimum retained files. The constructor subscribes to the workspace
 * context's collecting event, so every collecting pass checks the file. The first check compares
 * against the time captured at construction, so edits made before the plugin was built are not
 * applied. Each parameter that is missing or unparsable is reset to its default, and only actual
 * changes are logged.
 */
package kd.bos.olap.schedule

import java.io.File
import java.util.HashMap
import kd.bos.olap.server.OlapPaths
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.common.computingTimeOut
import kd.bos.olapServer.common.defaultWorkerCount
import kd.bos.olapServer.common.resetComputingTimeOut
import kd.bos.olapServer.common.resetDefaultWorkerCount
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import org.slf4j.LoggerFactory

class RefreshContextPlugin(context: OlapWorkspacePluginContext) : OlapWorkspacePlugin(context) {

    /**
     * The enum names double as the init-param keys looked up in web.xml, so renaming a constant
     * changes which key is read.
     */
    private enum class ContextParams { computingTimeOut, defaultWorkerCount, retainDays, minRetainFiles }

    private val webXmlFile = File(OlapPaths.current.webXml)
    /**
     * File.lastModified returns 0 when the file is missing, so a web.xml that appears later counts
     * as a change.
     */
    private var lastModified = webXmlFile.lastModified()
    private val logger = LoggerFactory.getLogger(this.javaClass.simpleName)

    init {
        context.collecting += { _: OlapWorkspacePluginContext, _: EventArgs ->
            try {
                refreshContext()
            } catch (ex: Exception) {
                // The exception is logged rather than rethrown, so a bad web.xml does not break
                // the collecting event.
                logger.error(ex.message, ex)
            }
        }
    }

    private fun refreshContext() {
        val modifyTime = webXmlFile.lastModified()
        if (this.lastModified != modifyTime) {
            // The timestamp is stored before parsing, so if parsing throws or yields nothing, it
            // is not retried until the file changes again.
            lastModified = modifyTime
            val path = webXmlFile.path
            val hashMap: HashMap<String, String> = XmlTool.getInitParams(path)
            // An empty parameter map leaves every setting untouched instead of resetting them all.
            if (hashMap.isEmpty()) return

            ContextParams.values().forEach {
                val keyName = it.name
                when (it) {
                    ContextParams.computingTimeOut -> {
                        val oldValue = computingTimeOut
                        val timeout = hashMap[keyName]
                        // Example: the value "30x" fails toLongOrNull, so the timeout is reset to
                        // its default rather than kept.
                        if (timeout?.toLongOrNull() != null) {
                            computingTimeOut = timeout.toLong()
                        } else {
                            resetComputingTimeOut()
                        }
                        if (computingTimeOut != oldValue)
                            logger.info("web.xml had been updated ${it}：$oldValue -> $computingTimeOut")
                    }
                    ContextParams.defaultWorkerCount -> {
                        val oldValue = defaultWorkerCount
                        val workerCount = hashMap[keyName]
                        if (workerCount?.toIntOrNull() != null) {
                            defaultWorkerCount = workerCount.toInt()
                        } else {
                            resetDefaultWorkerCount()
                        }
                        if (defaultWorkerCount != oldValue)
                            logger.info("web.xml had been update ${it}：$oldValue -> $defaultWorkerCount")
                    }
                    ContextParams.retainDays -> {
                        val oldValue = BackupFlow.retainDays
                        val retainDays = hashMap[keyName]
                        if (retainDays?.toIntOrNull() != null) {
                            BackupFlow.retainDays = retainDays.toInt()
                        } else {
                            BackupFlow.resetRetainDays()
                        }
                        if (BackupFlow.retainDays != oldValue)
                            logger.info("web.xml had been update ${it}：$oldValue -> ${BackupFlow.retainDays}")
                    }
                    ContextParams.minRetainFiles -> {
                        val oldValue = BackupFlow.minRetainFiles
                        val minRetainFiles = hashMap[keyName]
                        if (minRetainFiles?.toIntOrNull() != null) {
                            BackupFlow.minRetainFiles = minRetainFiles.toInt()
                        } else {
                            BackupFlow.resetMinRetainFiles()
                        }
                        if (BackupFlow.minRetainFiles != oldValue)
                            logger.info("web.xml had been update ${it}：$oldValue -> ${BackupFlow.minRetainFiles}")
                    }
                }
            }
        }
    }
}
