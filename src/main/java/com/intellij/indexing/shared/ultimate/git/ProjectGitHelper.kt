/*
 * Runs git commands through the platform Git handler and parses their stdout line by line for the
 * shared-index code. runGitCommand streams each stdout line to a consumer, checks cancellation per
 * line, logs timing, and turns ordinary failures into a false return. The three public helpers
 * parse git log, ls-tree and status output into commit hashes, path-to-hash pairs, and modified
 * paths.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.externalProcessAuthHelper.AuthenticationMode
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import git4idea.commands.Git
import git4idea.commands.GitCommand
import git4idea.commands.GitLineHandler
import git4idea.commands.GitLineHandlerListener
import java.nio.file.Path
import java.util.Locale

internal object ProjectGitHelper {
  private val LOG = Logger.getInstance(ProjectGitHelper::class.java)

  /**
   * Returns true when the command ran, and also on a non-zero exit when throwOnError is false;
   * lines already consumed stay with the caller either way.
   */
  private fun runGitCommand(
    project: Project?,
    root: Path,
    command: GitCommand,
    params: List<String>,
    indicator: ProgressIndicator? = null,
    throwOnError: Boolean = true,
    stdoutLinesConsumer: (String) -> Unit
  ): Boolean {
    val startTime = System.currentTimeMillis()
    try {
      val handler = GitLineHandler(project, root.toFile(), command).apply {
        // Silent authentication keeps the command from prompting for credentials.
        setIgnoreAuthenticationMode(AuthenticationMode.SILENT)
        setWithMediator(false)
        addParameters(*params.toTypedArray())
        addLineListener(object : GitLineHandlerListener {
          override fun onLineAvailable(line: String?, outputType: Key<*>?) {
            // A cancelled indicator throws here, and that exception propagates through the catch
            // below as a control-flow exception.
            indicator?.checkCanceled()
            if (outputType == ProcessOutputTypes.STDOUT && line != null) {
              stdoutLinesConsumer(line)
            }
          }
        })
      }

      val result = Git.getInstance().runCommandWithoutCollectingOutput(handler)
      if (throwOnError) {
        result.throwOnError()
      }
      return true
    }
    catch (t: Exception) {
      // Control-flow exceptions such as cancellation must propagate; other failures are
      // logged, leave partial output to the caller and return false.
      if (t is ControlFlowException) throw t
      LOG.debug("Shared Indexes Git command $command with $params failed ${t.message}", t)
      return false
    }
    finally {
      // The duration is at least 1 ms, so a very fast command still logs a non-zero time.
      val duration = (System.currentTimeMillis() - startTime).coerceAtLeast(1)
      LOG.info("Shared Indexes git ${command.name} took ${StringUtil.formatDuration(duration)}")
    }
  }

  /**
   * With the default limit the argument is "-2048", so at most 2048 full hashes come back, one per
   * line, in topological order. The LinkedHashSet keeps that order and drops duplicates. A failed
   * command yields a partial or empty list.
   */
  fun logRecentCommits(project: Project?, root: Path, limit: Int = 2048): List<String> {
    val result = LinkedHashSet<String>()
    runGitCommand(project, root, GitCommand.LOG, listOf("-$limit", "--topo-order", "--format=%H")) { line ->
      val text = line.trim()
      if (text.isNotBlank()) {
        result.add(text.lowercase(Locale.getDefault()))
      }
    }

    return result.toList()
  }

  fun logGitBlobHashes(
    project: Project,
    repo: Path,
    indicator: ProgressIndicator,
    consumer: (relPath: String, hash: String) -> Unit,
  ) {
    // An ls-tree line such as "100644 blob abc123\tsrc/A.kt" splits into four parts. Only blob
    // entries are passed on, so trees and submodule commits are skipped. A path that contains a
    // space or tab gives more than four parts and is dropped.
    runGitCommand(project, repo, GitCommand.LS_TREE, listOf("--full-tree", "-r", "HEAD"), indicator) { line ->
      val parts = line.split(' ', '\t')
      if (parts.size == 4 && parts[1] == "blob") {
        val path = parts[3]
        val hash = parts[2]
        consumer(path, hash)
      }
    }
  }

  fun logGitModifiedFiles(project: Project, repo: Path): Set<String>? {
    val result = HashSet<String>()
    // In porcelain v1 a line like " M src/A.kt" gives "src/A.kt" as its last space-separated
    // token. With --no-renames there is no "old -> new" form.
    val completed = runGitCommand(project, repo, GitCommand.STATUS, listOf("--no-renames", "--porcelain=1", "--ignore-submodules")) { line ->
      val path = line.split(" ").last()
      if (path.isNotBlank()) {
        result.add(path)
      }
    }
    // A failed status lists no changes, so null tells the caller that HEAD hashes can't be trusted.
    return result.takeIf { completed }
  }
}
