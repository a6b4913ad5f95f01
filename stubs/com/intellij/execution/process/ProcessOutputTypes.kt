// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

object ProcessOutputTypes {
  val STDOUT = Key<Any>("stdout")
  val STDERR = Key<Any>("stderr")
}
