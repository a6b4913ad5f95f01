// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

/**
 * A change to a file; the stand-in host sends a plain one for each content change.
 */
open class VFileEvent(val file: VirtualFile?)

class VFilePropertyChangeEvent(file: VirtualFile?) : VFileEvent(file)
