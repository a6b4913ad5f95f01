/*
 * An action that lists recent commits of the project's Git repository in a dialog. It is enabled
 * only when the project has exactly one Git repository. It takes that repository's root as a NIO
 * path and passes it to `ProjectGitHelper.logRecentCommits`, one commit per line.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import git4idea.repo.GitRepositoryManager

class DumpGitRecentCommitsAction: DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    e.presentation.isEnabled = project != null && GitRepositoryManager.getInstance(project).repositories.size == 1
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val repositories = GitRepositoryManager.getInstance(project).repositories
    // Rechecks the single-repository rule, since the set of repositories may have changed after
    // `update` ran; with zero or several repositories nothing is shown.
    val repository = repositories.singleOrNull() ?: return
    val path = repository.root.toNioPath()
    val commits = ProjectGitHelper.logRecentCommits(project, path)
    Messages.showInfoMessage(project, "Detected the following commits\n${commits.joinToString("\n")}", "Shared Project Indexes")
  }
}
