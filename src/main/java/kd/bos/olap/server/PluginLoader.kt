package kd.bos.olap.server

import java.lang.reflect.Constructor
import javax.servlet.ServletContext
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import org.slf4j.LoggerFactory

class PluginLoader {
    private val logger = LoggerFactory.getLogger(this::class.java)

    fun getPlugins(pluginContext: OlapWorkspacePluginContext, servletContext: ServletContext): Array<OlapWorkspacePlugin> {
        val pluginStrings = servletContext.getInitParameter("plugins")
        if (pluginStrings.isNullOrEmpty()) {
            return emptyArray()
        }
        // Entries are not trimmed; blank ones are skipped in getPlugin, so a trailing or doubled
        // comma is harmless.
        val classNames = pluginStrings.split(',')
        val plugins = ArrayList<OlapWorkspacePlugin>()
        val properties = WrapMap(servletContext)
        // A failing entry yields null and is skipped, so one bad plugin never stops the others
        // from loading.
        for (c in classNames) {
            val plugin = getPlugin(c, pluginContext, properties)
            if (plugin != null) {
                plugins.add(plugin)
            }
        }
        return plugins.toTypedArray()
    }

    private fun getPlugin(pluginClassName: String, pluginContext: OlapWorkspacePluginContext,properties:Map<String,String>): OlapWorkspacePlugin? {

        try {
            if (pluginClassName.isBlank()) {
                return null
            }
            // A leading "//" turns an entry off without removing it from the list.
            if (pluginClassName.startsWith("//")) {
                println("plugin disabled: ${pluginClassName.substring(2)}")
                return null
            }
            val cc = Class.forName(pluginClassName)
            val ctrItems = cc.constructors
            var ctr1: Constructor<*>? = null
            var ctr2: Constructor<*>? = null
            // Keeps the first constructor of each shape. The (context, properties) form wins over
            // the (context) form when a class has both.
            for (ctr in ctrItems) {
                if (ctr1 == null && isCtr1(ctr)) {
                    ctr1 = ctr
                    continue
                }
                if (ctr2 == null && isCtr2(ctr)) {
                    ctr2 = ctr
                    continue
                }
            }
            var plugin: Any? = null
            if (ctr1 != null) {
                plugin = ctr1.newInstance(pluginContext,properties)
            } else if (ctr2 != null) {
                plugin = ctr2.newInstance(pluginContext)
            }
            // This is reached only when neither constructor shape exists.
            if (plugin == null) {
                throw RuntimeException("not found constructor.(context: OlapWorkspacePluginContext,properties : Map<string,string>) or (context: OlapWorkspacePluginContext)")
            }
            // The type is checked only after construction, so a non-plugin class's constructor
            // still runs.
            if (plugin !is OlapWorkspacePlugin) {
                throw RuntimeException("$pluginClassName not is OlapWorkspacePlugin.")
            }
            println("plugin enabled : $pluginClassName")
            return plugin
        }
        catch (classNotFound:ClassNotFoundException){
            println("plugin error   : $pluginClassName . not found jar file.")
            logger.warn("Loading plugin ${pluginClassName} error:", classNotFound)
            return null
        }
        catch (ex:Exception){
            println("plugin error   : $pluginClassName , ${ex.message}")
            logger.warn("Loading plugin ${pluginClassName} error:", ex)
            return null
        }

    }

    private fun isCtr1(ctr: Constructor<*>): Boolean {
        val pt = ctr.parameterTypes
        // The second parameter must be declared exactly as Map; a subtype such as HashMap does not
        // match.
        return pt.size == 2 && pt[0] == OlapWorkspacePluginContext::class.java && pt[1] == Map::class.java
    }

    private fun isCtr2(ctr: Constructor<*>): Boolean {
        val pt = ctr.parameterTypes
        return pt.size == 1 && pt[0] == OlapWorkspacePluginContext::class.java
    }

    // Read-only view of the "plugin-" prefixed servlet init parameters; only lookup by key is supported.
    private class WrapMap(private val servletContext: ServletContext) : Map<String, String> {
        override val entries: Set<Map.Entry<String, String>>
            get() = throw NotImplementedError()
        override val keys: Set<String>
            get() = throw NotImplementedError()
        override val size: Int
            get() = throw NotImplementedError()
        override val values: Collection<String>
            get() = throw NotImplementedError()

        override fun containsKey(key: String): Boolean {
            throw NotImplementedError()
        }

        override fun containsValue(value: String): Boolean {
            throw NotImplementedError()
        }

        /**
         * Looks up the key with a "plugin-" prefix, e.g. get("port") reads init parameter
         * "plugin-port".
         */
        override fun get(key: String): String? {
            return servletContext.getInitParameter("plugin-${key}")
        }

        override fun isEmpty(): Boolean {
            return false
        }
    }
}
