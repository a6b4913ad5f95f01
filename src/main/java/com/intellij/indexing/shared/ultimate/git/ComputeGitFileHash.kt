/*
 * An action that shows the hash computed for the selected file in a dialog. `update` enables it
 * only when the project's `GitHashesProjectService` reports itself valid and a file is in context.
 * `actionPerformed` wraps the file as indexing content. It then runs it through a hash provider
 * whose Git hashing goes to the application-level `SharedGitHashesService`.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.codeWithMe.ClientId
import com.intellij.indexing.shared.git.SharedGitHashesService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContentImpl

class ComputeGitFileHash: DumbAwareAction() {
  /**
   * Runs `update` on a background thread, so the project service lookup and the `isValid` check
   * happen off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    val presentation = e.presentation
    // All three conditions must hold; a missing project short-circuits before the service is
    // requested.
    val enabled = project != null
                  && project.service<GitHashesProjectService>().isValid()
                  && e.getData(PlatformDataKeys.VIRTUAL_FILE) != null
    presentation.isEnabled = enabled
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Both values are read again here, because they can be gone by the time the action runs even
    // if `update` saw them.
    val project = e.project ?: return
    val file = e.getData(PlatformDataKeys.VIRTUAL_FILE) ?: return
    // The anonymous provider only supplies `computeGitHash`; `computeHash` in the base class
    // decides how that result becomes the returned bytes.
    val provider = object : SharedIndexHashProviderBase() {
      override fun <Y> computeGitHash(file: VirtualFile, action: (GitBlobSet, VirtualFile) -> Y): Y? {
        // A missing application service is treated as fatal, and the message names the class
        // loader and client to help trace why it was not found.
        val service = ApplicationManager.getApplication().getService(SharedGitHashesService::class.java)
                      ?: throw RuntimeException("Cannot find service ${SharedGitHashesService::class.java.name} (classloader=${SharedGitHashesService::class.java.classLoader}, client=${ClientId.currentOrNull})")
        return service.computeGitHash(file, action = action)
      }
    }
    // The lambda raises an error naming the file if it is ever invoked.
    val content = FileContentImpl.createByContent(file) { error("No content for $file ") }
    val hash = provider.computeHash(content)
    // `contentToString` prints the byte array as a bracketed list of signed byte values.
    Messages.showInfoMessage(project, "File $file has hash: ${hash.contentToString()}", "Git Blog hash")
  }
}
