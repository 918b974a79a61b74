/*
 * A session for one cube that keeps the client's version, which is version 0 until set.
 */
package kd.bos.olap.server

import kd.bos.olapServer.common.Version
import kd.bos.olapServer.server.OlapSession

class HttpOlapSession(cubeName: String) : OlapSession(cubeName) {

companion object{
    internal val zeroVersion = Version.createVersion("0")
    internal val oneVersion = Version.createVersion("1")
}

var clientVersion = zeroVersion
}
