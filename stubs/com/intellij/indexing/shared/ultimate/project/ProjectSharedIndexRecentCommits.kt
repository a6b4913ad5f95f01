// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.indexing.shared.ultimate.project

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

interface ProjectSharedIndexRecentCommits {
  fun listRecentCommits(project: Project, indicator: ProgressIndicator): List<String>
}
