/*
 * Registered as a JAX-RS provider, turns any Exception that escapes a resource into a 500
 * response. The response has a JSON ExceptionInfo body, and the message and stack trace are logged
 * first.
 */
package kd.bos.olap.server.exception

import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import kd.bos.olapServer.dataSources.ExceptionInfo

import org.slf4j.LoggerFactory

@Provider
class ExceptionMapperSupport : ExceptionMapper<Exception> {
    private val logger = LoggerFactory.getLogger(this.javaClass)

    override fun toResponse(ex: Exception): Response {
        logger.error(ex.message, ex)
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(ExceptionInfo(ex)).type(MediaType.APPLICATION_JSON).build()

    }
}
