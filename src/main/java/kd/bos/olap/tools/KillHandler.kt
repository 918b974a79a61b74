/*
 * Handles process signals: a TERM signal stops the server held by OlapWebServerMain, when one
 * exists, and prints the outcome, and any other signal is ignored.
 */
package kd.bos.olap.tools

import kd.bos.olap.server.OlapWebServerMain
import sun.misc.Signal
import sun.misc.SignalHandler

class KillHandler : SignalHandler {
    override fun handle(signal: Signal) {
        if (TERM_15 == signal.name) {
            try {
                val server = OlapWebServerMain.currentServer
                server?.stop()
                println("MDD Server has stopped.")
            } catch (e: Exception) {
                println("MDD Server stop error ." + e.stackTrace)
            }

        }
    }

    companion object {

        const val TERM_15 = "TERM"

        /**
         * Registering replaces any earlier handler for this signal.
         */
        fun registerSignal(signalName: String) {
            val signal = Signal(signalName)
            Signal.handle(signal, KillHandler())
        }
    }
}
