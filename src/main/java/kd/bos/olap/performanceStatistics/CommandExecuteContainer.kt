/*
 * Tracks which HTTP command executor each worker thread is running, so that other threads can list
 * or cancel running commands. The first setCurrentExecutor call on a thread creates one box for
 * that thread. The box is stored both thread-locally and in a shared map keyed by thread id. Later
 * calls and end only swap the box's executor. The workspace's collecting event runs gc, which
 * drops the boxes of dead threads. Listing and cancelling ignore executors that belong to another
 * server.
 */
package kd.bos.olap.performanceStatistics

import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.executor.HttpCommandExecutor
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext

class CommandExecuteContainer(private val currentServer: HttpOlapServer, context: OlapWorkspacePluginContext) : OlapWorkspacePlugin(context) {
    /**
     * This map is shared across threads, and only gc removes entries from it, so an idle live
     * thread keeps its box with a null executor.
     */
    private val _allThreads = ConcurrentHashMap<Long, BoxedThread>()
    /**
     * Lets the owning thread find its box without a map lookup, and guarantees one box per thread.
     */
    private val _currentCmd = ThreadLocal<BoxedThread?>()
    private val currentThreadId: Long
        get() = Thread.currentThread().id

    fun setCurrentExecutor(cmd: HttpCommandExecutor) {
        val currentBox = _currentCmd.get()
        if (currentBox == null) {
            val boxThread = BoxedThread(cmd)
            _currentCmd.set(boxThread)
            _allThreads[currentThreadId] = boxThread
        } else currentBox.current = cmd
    }

    /**
     * The box stays registered, but its executor is cleared, so listing and cancel skip this
     * thread until it next calls setCurrentExecutor.
     */
    fun end() {
        val box = _currentCmd.get()
        if (box != null) {
            box.current = null
        }
    }

    // 清理已结束线程的登记
    private fun gc() {
        val removedItems = ArrayList<Long>()
        for (item in _allThreads.values) {
            if (!item.thread.isAlive) {
                removedItems.add(item.thread.id)
            }
        }
        for (item in removedItems) {
            _allThreads.remove(item)
        }
    }

    val currentExecutors: List<HttpCommandExecutor>
        get() {
            // Each box's executor is read once into a local, so a concurrent end cannot null it
            // between the check and the add.
            val items = _allThreads.values.toTypedArray()
            val result = ArrayList<HttpCommandExecutor>()
            for (item in items) {
                val executor = item.current
                if (executor != null && executor.currentServer == currentServer) {
                    result.add(executor)
                }
            }
            return result
        }

    fun cancel(commandId: Long) {
        for (item in _allThreads.values) {
            val executor = item.current
            // Only the first matching executor is cancelled, through its cancel token; nothing
            // happens if no id matches or the token is null.
            if (executor != null && executor.currentServer == currentServer && commandId == executor.commandId) {
                executor.cancelToken?.cancel()
                break
            }
        }
    }

    private class BoxedThread {
        var current: HttpCommandExecutor?
        val thread: Thread

        constructor(current: HttpCommandExecutor) {
            this.current = current
            thread = Thread.currentThread()
        }

        constructor(current: HttpCommandExecutor?, thread: Thread) {
            this.current = current
            this.thread = thread
        }
    }

    init {
        // Both event arguments are ignored; every collecting event triggers a full gc scan.
        context.collecting.plusAssign { _, _ -> gc() }
    }
}
