// Stands in for the host app's runtime (io.dcloud.uts), which no registry serves: its Android helpers.
package io.dcloud.uts

import java.io.File

object UTSAndroid {
    /** The absolute full path of path. */
    fun convert2AbsFullPath(path:String):String = File(path).absolutePath
}
