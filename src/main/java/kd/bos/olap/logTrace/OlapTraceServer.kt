/*
 * Exposes a WebSocket endpoint whose path carries a cube name, and hands each session's open and
 * close events to the trace registry of the current server.
 */
package kd.bos.olap.logTrace

import javax.websocket.OnClose
import javax.websocket.OnOpen
import javax.websocket.Session
import javax.websocket.server.PathParam
import javax.websocket.server.ServerEndpoint
import kd.bos.olap.server.HttpOlapServer

@ServerEndpoint(value = "/olapLogTrace/{cubeName}")
class OlapTraceServer {
    /**
     * This is a getter, not a stored field, so each call reaches whichever server is current at
     * that moment.
     */
    private val olapTrace get() = HttpOlapServer.current.olapTrace

    // 生命周期方法，连接建立的时候执行
    @OnOpen
    fun onOpen(@PathParam("cubeName") cubeName: String, session: Session) {
        olapTrace.open(cubeName, session)
    }

    // 生命周期方法，连接关闭调用
    @OnClose
    fun onClose(@PathParam("cubeName") cubeName: String, session: Session) {
        olapTrace.close(cubeName, session)
    }
}
