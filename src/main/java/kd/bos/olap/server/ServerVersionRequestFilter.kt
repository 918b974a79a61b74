/*
 * Rejects a request that carries a "MinServerVersion" header when this server is older than that
 * version, or when its own version is unknown. Requests without the header, or contexts that are
 * not Jersey ContainerRequest objects, pass through unchecked.
 */
package kd.bos.olap.server

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import kd.bos.olap.tools.Res
import kd.bos.olapServer.common.Version
import org.glassfish.jersey.server.ContainerRequest

class ServerVersionRequestFilter : ContainerRequestFilter {
    override fun filter(requestContext: ContainerRequestContext?) {
        if (requestContext is ContainerRequest) {
            val reqMinServerVersion = requestContext.getHeaderString("MinServerVersion")
            if (null != reqMinServerVersion) {
                checkServerVersion(reqMinServerVersion)
            }
        }
    }

    private fun checkServerVersion(reqMinServerVersion: String) {
        val requiredVersion = Version.createVersion(reqMinServerVersion)
        val currentVersion = Version.getCurrentVersion()
        if (null != currentVersion) {
            // Throws only when the required version is strictly greater, so an equal version is
            // accepted.
            if (requiredVersion > currentVersion) {
                throw Res.getRuntimeException(Res.HttpCommandExecutorException_8, currentVersion, reqMinServerVersion)
            }
        } else {
            throw Res.getRuntimeException(Res.HttpCommandExecutorException_9)
        }
    }
}
