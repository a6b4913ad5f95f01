// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.progress.util

import java.util.concurrent.Future

object ProgressIndicatorUtils {
  /**
   * Skips the IDE's cancellation checks.
   */
  fun <T> awaitWithCheckCanceled(future: Future<T>): T = future.get()
}
