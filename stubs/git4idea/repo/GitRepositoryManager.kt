// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package git4idea.repo

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.toList

class GitRepository(val root: VirtualFile)

class GitRepositoryManager private constructor(private val project: Project) {
  /**
   * The project's Git working trees: the one that holds its base directory, and any nested below it.
   */
  val repositories: List<GitRepository>
    get() {
      val base = Path.of(project.basePath ?: return emptyList())
      val holding = generateSequence(base) { it.parent }.firstOrNull { Files.exists(it.resolve(".git")) }
      val nested = Files.walk(base).use { paths -> paths.filter { it.fileName.toString() == ".git" }.map { it.parent }.toList() }
      return (listOfNotNull(holding) + nested).distinct().map { GitRepository(VirtualFile(it)) }
    }

  companion object {
    /**
     * A new instance each call; the IDE's is a project service.
     */
    fun getInstance(project: Project): GitRepositoryManager = GitRepositoryManager(project)
  }
}
