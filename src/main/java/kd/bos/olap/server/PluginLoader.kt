/*
 * Loads workspace plugins named in the servlet's "plugins" init parameter and returns the
 * instances that could be built. getPlugins splits the parameter into class names and passes each
 * one, with one shared WrapMap of "plugin-" settings, to getPlugin. getPlugin reflectively picks a
 * public constructor taking either (context, map) or (context) alone. Any entry that cannot be
 * loaded or built is reported to stdout and the log, then skipped, so the other plugins still
 * load.
 */
package kd.bos.olap.server

import java.lang.reflect.Constructor
import javax.servlet.ServletContext
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import org.slf4j.LoggerFactory

class PluginLoader {
    private val logger = LoggerFactory.getLogger(this::class.java)

    /**
     * Returns an empty array when the parameter is missing or empty; otherwise the result keeps
     * the order of the names.
     */
    fun getPlugins(pluginContext: OlapWorkspacePluginContext, servletContext: ServletContext): Array<OlapWorkspacePlugin> {
        val pluginStrings = servletContext.getInitParameter("plugins")
        if (pluginStrings.isNullOrEmpty()) {
            return emptyArray()
        }
        // Names are not trimmed, so spaces around a comma stay part of the class name.
        val classNames = pluginStrings.split(',')
        val plugins = ArrayList<OlapWorkspacePlugin>()
        // A single map instance is handed to every plugin and reads servlet init parameters only
        // when asked.
        val properties = WrapMap(servletContext)
        for (className in classNames) {
            val plugin = getPlugin(className, pluginContext, properties)
            if (plugin != null) {
                plugins.add(plugin)
            }
        }
        return plugins.toTypedArray()
    }

    /**
     * Returns null rather than throwing for blank entries, disabled entries and every load or
     * construction failure.
     */
    private fun getPlugin(pluginClassName: String, pluginContext: OlapWorkspacePluginContext,properties:Map<String,String>): OlapWorkspacePlugin? {

        try {
            if (pluginClassName.isBlank()) {
                return null
            }
            // A leading "//" disables an entry: "//a.B" prints "plugin disabled: a.B" and loads
            // nothing.
            if (pluginClassName.startsWith("//")) {
                println("plugin disabled: ${pluginClassName.substring(2)}")
                return null
            }
            val pluginClass = Class.forName(pluginClassName)
            var contextAndPropertiesConstructor: Constructor<*>? = null
            var contextConstructor: Constructor<*>? = null
            // Only the first constructor of each shape is kept; the two-argument form is used
            // ahead of the one-argument form when both exist.
            for (constructor in pluginClass.constructors) {
                if (contextAndPropertiesConstructor == null && isContextAndPropertiesConstructor(constructor)) {
                    contextAndPropertiesConstructor = constructor
                    continue
                }
                if (contextConstructor == null && isContextConstructor(constructor)) {
                    contextConstructor = constructor
                    continue
                }
            }
            var plugin: Any? = null
            if (contextAndPropertiesConstructor != null) {
                plugin = contextAndPropertiesConstructor.newInstance(pluginContext,properties)
            } else if (contextConstructor != null) {
                plugin = contextConstructor.newInstance(pluginContext)
            }
            // Reached when the class has neither constructor shape, so the error names both
            // accepted signatures.
            if (plugin == null) {
                throw RuntimeException("not found constructor.(context: OlapWorkspacePluginContext,properties : Map<string,string>) or (context: OlapWorkspacePluginContext)")
            }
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

    private fun isContextAndPropertiesConstructor(constructor: Constructor<*>): Boolean {
        val parameterTypes = constructor.parameterTypes
        // The second parameter must be declared exactly as Map, since a Kotlin Map parameter
        // compiles to java.util.Map.
        return parameterTypes.size == 2 && parameterTypes[0] == OlapWorkspacePluginContext::class.java && parameterTypes[1] == Map::class.java
    }

    private fun isContextConstructor(constructor: Constructor<*>): Boolean {
        val parameterTypes = constructor.parameterTypes
        return parameterTypes.size == 1 && parameterTypes[0] == OlapWorkspacePluginContext::class.java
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
         * For example, get("timeout") returns the init parameter "plugin-timeout", or null if it
         * is not set.
         */
        override fun get(key: String): String? {
            return servletContext.getInitParameter("plugin-${key}")
        }

        /**
         * Always reports non-empty because the real key set is never counted.
         */
        override fun isEmpty(): Boolean {
            return false
        }
    }
}
