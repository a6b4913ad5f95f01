/*
 * Lazily collects Git blob hashes for one repository root and keeps them consistent with later
 * local file edits. computeGitHash counts requests for files under the root and, once a registry
 * threshold is passed or the call is forced, starts collection exactly once, returning null until
 * a set is stored. While collection runs and afterwards, an async VFS listener tracks changed
 * files. Before the set arrives they go into changedFiles and are excluded when the set is stored
 * via invokeLater; afterwards the stored set is replaced by a copy that ignores the changed
 * entries.
 */
package com.intellij.indexing.shared.git

import com.intellij.indexing.shared.ultimate.git.GitBlobKey
import com.intellij.indexing.shared.ultimate.git.GitBlobSet
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal class GitHashesProjectServiceWrapper(
  private val rootFile: VirtualFile,
  private val driver: GitHashesProjectServiceWrapperDriver,
  private val lifetime: Disposable,
) {
  /**
   * Counts only non-forced calls that reach the threshold check; with a threshold of 3, calls one
   * to three return null and the fourth starts collecting.
   */
  private val requestsCount = AtomicInteger(0)
  /**
   * Stays null until background resolution delivers a set; from then on every call for a file
   * under the root applies the action directly.
   */
  private val blobSetHolder = AtomicReference<GitBlobSet?>(null)
  /**
   * Set once by compareAndSet, so the listener and background resolution start at most once
   * through computeGitHash.
   */
  private val isCollecting = AtomicBoolean(false)
  /**
   * Files changed before the set was stored; they are folded into the set when it arrives and then
   * cleared.
   */
  private val changedFiles = HashSet<VirtualFile>()

  fun <Y> computeGitHash(file: VirtualFile, force: Boolean = false, action: (GitBlobSet, VirtualFile) -> Y): Y? {
    if (!VfsUtil.isAncestor(rootFile, file, true)) {
      // not under this git repo
      return null
    }
    val blobSet = blobSetHolder.get()
    if (blobSet != null) {
      // git hashes collected, apply the action
      return action(blobSet, file)
    }
    if (!force && requestsCount.incrementAndGet() <= Registry.intValue("shared.index.git.hashes.requestBeforeCompute")) {
      // not enough requests yet to start collecting git hashes
      return null
    }

    if (!isCollecting.compareAndSet(false, true)) {
      // already started
      return null
    }
    LOG.info("Starting collecting Git Blob hashes")
    startCollecting()
    return null
  }

  @VisibleForTesting
  fun startCollecting() {
    // Registered before resolution starts so edits made during the computation are captured; the
    // lifetime removes the listener.
    VirtualFileManager.getInstance().addAsyncFileListener(vfsListener, lifetime)

    driver.resolveGitHashesInBackground {  blobSet ->
      invokeLater {
        // A null result from the driver leaves the holder empty.
        blobSetHolder.set(blobSet?.withIgnoredItems(changedFiles))
        changedFiles.clear()
      }
    }
  }

  private val vfsListener = object : AsyncFileListener {
    override fun prepareChange(events: List<VFileEvent>): GitHashesProjectServiceWrapper.ChangeApplier? {
      val oldSet = blobSetHolder.get()
      // An empty set has no entries to ignore, so the change needs no applier.
      if (oldSet != null && oldSet.isEmpty) {
        return null
      }

      val allFiles = events
        .filter { it !is VFilePropertyChangeEvent }
        .mapNotNullTo(HashSet(events.size)) { it.file }
        .filterTo(HashSet(events.size)) { it.fileSystem == LocalFileSystem.getInstance() && !it.isDirectory && VfsUtil.isAncestor(rootFile, it, true) }
      if (allFiles.isEmpty()) return null

      // prepareChange can run before the change is applied, so the state read here may be stale by
      // the time the applier runs.
      return processChanges(allFiles, oldSet, allowRecursion = true)
    }

    private fun processChanges(allFiles: Set<VirtualFile>, oldSet: GitBlobSet?, allowRecursion: Boolean): ChangeApplier? {
      return when {
        oldSet != null -> {
          // git hashes have been already resolved
          val mappedFiles = oldSet.mapFilesToExistingKeys(allFiles)
          if (mappedFiles.isEmpty()) return null
          processChangesWithMappedFiles(allFiles, oldSet, mappedFiles, allowRecursion)
        }
        else -> {
          processChangesToIgnoreList(allFiles, allowRecursion)
        }
      }
    }

    private fun processChangesToIgnoreList(allFiles: Set<VirtualFile>, allowRecursion: Boolean): ChangeApplier? {
      return changeApplier {
        // git hashes had not been resolved when the change was prepared
        val newOldSet = blobSetHolder.get()
        // If the set arrived between prepare and apply, the change is redone once against it, and
        // allowRecursion = false stops any further re-check.
        if (allowRecursion && newOldSet != null) {
          val applier = processChanges(allFiles, newOldSet, allowRecursion = false)
          applier?.applyNow()
        }
        else {
          // Recorded so the arriving set is built without these files.
          changedFiles.addAll(allFiles)
        }
      }
    }

    private fun processChangesWithMappedFiles(
      allFiles: Set<VirtualFile>,
      oldSet: GitBlobSet,
      mappedFiles: Set<GitBlobKey>,
      allowRecursion: Boolean
    ): ChangeApplier? {
      val newSet = oldSet.withIgnoredItems(mappedFiles)
      if (oldSet == newSet) {
        // not changed
        return null
      }
      return changeApplier {
        val currentSet = blobSetHolder.get()
        if (currentSet == null) {
          // no git hashes available at the moment
          return@changeApplier
        }

        // The set was replaced after prepare, so the same keys are reapplied once to the current
        // set instead of overwriting it with a stale copy.
        if (allowRecursion && oldSet != currentSet) {
          val applier = processChangesWithMappedFiles(allFiles, currentSet, mappedFiles, allowRecursion = false)
          applier?.applyNow()
        }
        else {
          blobSetHolder.set(newSet)
          changedFiles.clear()
        }
      }
    }
  }


  private fun changeApplier(action: () -> Unit) = object : ChangeApplier {
    override fun beforeVfsChange() {
      // Routes the VFS callback through applyNow, the same entry that recursive paths call
      // directly.
      applyNow()
    }

    override fun applyNow() {
      action()
    }
  }

  internal interface ChangeApplier : AsyncFileListener.ChangeApplier {
    fun applyNow()
  }
}
