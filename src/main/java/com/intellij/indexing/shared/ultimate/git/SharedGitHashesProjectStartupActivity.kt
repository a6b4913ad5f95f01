/*
 * A startup activity whose only effect is to request GitHashesProjectService, so the service is
 * created when the project opens.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

private class SharedGitHashesProjectStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // creates the service when the project opens
    project.service<GitHashesProjectService>()
  }
}
