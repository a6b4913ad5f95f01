/*
 * Starts background Git hash resolution and hands the resulting set, possibly null, to a callback.
 */
package com.intellij.indexing.shared.git

import com.intellij.indexing.shared.ultimate.git.GitBlobSet

internal interface GitHashesProjectServiceWrapperDriver {
  fun resolveGitHashesInBackground(callback: (GitBlobSet?) -> Unit)
}
