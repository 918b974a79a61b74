/*
 * Builds the Jersey resource set: three services sharing the one running server, the exception
 * mapper, the MinServerVersion check, and JSON through the shared mapper.
 */
package kd.bos.olap.server

import com.fasterxml.jackson.databind.ObjectMapper
import javax.ws.rs.ext.ContextResolver
import kd.bos.olap.server.exception.ExceptionMapperSupport
import kd.bos.olap.tools.JsonHelper
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig

/**
 * The REST services under /services, on the server that WebContextListener made.
 */
class OlapApplication : ResourceConfig() {
    init {
        // HttpOlapServer.current must already be set when Jersey builds this class.
        val server = HttpOlapServer.current
        register(CoreService(server))
        register(DbManageService(server))
        register(AccountService(server))
        register(ExceptionMapperSupport::class.java)
        register(ServerVersionRequestFilter::class.java)
        register(JacksonFeature::class.java)
        // Makes Jersey use JsonHelper.mapper for every type.
        register(object : ContextResolver<ObjectMapper> {
            override fun getContext(type: Class<*>?): ObjectMapper = JsonHelper.mapper
        })
    }
}
