/*
 * Builds a set of Git blob hashes for the files at HEAD, adjusted by the paths that git status
 * reports as modified, while the project is in dumb mode. resolveGitHashesInBackground checks
 * validity and dumb mode, then queues a cancellable background task that calls resolveGitHashes.
 * That method runs ls-tree and status at the same time on the application pool and waits for both
 * with cancellation checks. Any failure ends in a null result handed to the callback.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.git.GitHashesProjectServiceWrapperDriver
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.concurrency.AppExecutorUtil
import java.nio.file.Path
import java.util.concurrent.Callable

internal open class GitHashesServiceBase(
  private val project: Project,
  protected val gitRoot: Path? = project.resolveProjectGitRoot(),
) : Disposable, GitHashesProjectServiceWrapperDriver {

  override fun dispose() {
  }

  fun isValid(): Boolean {
    // The service is usable only when a Git root was resolved, the registry flag is on, and the
    // project is neither disposed nor the default project.
    return gitRoot != null && Registry.`is`("shared.index.git.hashes") && !project.isDisposed && !project.isDefault
  }

  fun getGitRootFile(): VirtualFile? {
    return gitRoot?.let { VirtualFileManager.getInstance().findFileByNioPath(it) }
  }

  override fun resolveGitHashesInBackground(callback: (GitBlobSet?) -> Unit) {
    if (!isValid()) {
      callback(null)
      return
    }
    // Hashes are resolved only during dumb mode; otherwise the callback gets null at once.
    if (!DumbService.isDumb(project)) {
      callback(null)
      return
    }

    val title = SharedIndexesBundle.message("progress.title.git.hashes.resolve")
    object : Task.Backgroundable(project, title, true) {
      override fun run(indicator: ProgressIndicator) {
        // An exception thrown during resolution becomes a null result, which is logged and passed
        // to the callback like any other result.
        val result = runCatching { resolveGitHashes(indicator) }.getOrNull()
        LOG.info("Collected Git Blobs: $result")
        callback(result)
      }
    }.queue()
  }

  fun resolveGitHashes(indicator: ProgressIndicator): GitBlobSet? {
    if (!isValid()) return null
    val gitRoot = this.gitRoot ?: return null
    val gitRootFile = getGitRootFile() ?: return null
    val gitBlobsFuture = AppExecutorUtil.getAppExecutorService().submit(Callable {
      val builder = GitBlobSetBuilder(gitRootFile)
      // A hash that fails hex parsing is skipped, so its path is simply absent from the set.
      ProjectGitHelper.logGitBlobHashes(project, gitRoot, indicator) { relPath, hash ->
        runCatching { StringUtil.parseHexString(hash) }.getOrNull()?.let { hashBytes ->
          builder.add(relPath, hashBytes)
        }
      }
      return@Callable builder.build()
    })
    val gitChangedFuture = AppExecutorUtil.getAppExecutorService().submit(Callable {
      ProjectGitHelper.logGitModifiedFiles(project, gitRoot)
    })
    val gitBlobs = ProgressIndicatorUtils.awaitWithCheckCanceled(gitBlobsFuture)
    // If status failed, its future yields null and the whole result is null, even when the blob
    // listing succeeded.
    val gitChanged = ProgressIndicatorUtils.awaitWithCheckCanceled(gitChangedFuture) ?: return null

    // The blob set is combined with the modified paths through withIgnoredItems.
    return gitBlobs.withIgnoredItems(gitChanged)
  }
}
