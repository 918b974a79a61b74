// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.server

import java.util.Locale
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.performanceStatistics.ICommandContext

/** A caller working on cube [cubeName]; the engine sets [context] when it starts a command. */
open class OlapSession(val cubeName: String) {
    @Volatile
    var context: ICommandContext? = null

    companion object {
        /** The Locale pushed in the current OlapContext frame, else the default. */
        val currentLocale: Locale
            get() = OlapContext.find(Locale::class.java) ?: Locale.getDefault()
    }
}
