// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package git4idea.commands

import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.externalProcessAuthHelper.AuthenticationMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.io.File
import java.io.InputStream
import kotlin.concurrent.thread

class GitCommand private constructor(val name: String) {
  override fun toString(): String = name

  companion object {
    val LOG = GitCommand("log")
    val LS_TREE = GitCommand("ls-tree")
    val STATUS = GitCommand("status")
  }
}

interface GitLineHandlerListener {
  fun onLineAvailable(line: String?, outputType: Key<*>?)
}

/**
 * One git command line run in [directory]. The stand-in runs no mediator and the commands it runs
 * ask for no credentials, so the two modes change nothing.
 */
class GitLineHandler(project: Project?, val directory: File, val command: GitCommand) {
  val parameters = ArrayList<String>()
  val listeners = ArrayList<GitLineHandlerListener>()

  fun setIgnoreAuthenticationMode(mode: AuthenticationMode) {
  }

  fun setWithMediator(withMediator: Boolean) {
  }

  fun addParameters(vararg parameters: String) {
    this.parameters += parameters
  }

  fun addLineListener(listener: GitLineHandlerListener) {
    listeners += listener
  }
}

class GitCommandResult(private val commandLine: String, private val exitCode: Int) {
  /**
   * Throws IllegalStateException, where the IDE's throws VcsException.
   */
  fun throwOnError() = check(exitCode == 0) { "$commandLine exited with $exitCode" }
}

object Git {
  fun getInstance(): Git = this

  /**
   * Runs the real git and hands each line it prints to the handler's listeners.
   */
  fun runCommandWithoutCollectingOutput(handler: GitLineHandler): GitCommandResult {
    val commandLine = listOf("git", handler.command.name) + handler.parameters
    val process = ProcessBuilder(commandLine).directory(handler.directory).start()
    fun pass(stream: InputStream, type: Key<*>) =
      stream.bufferedReader().forEachLine { line -> handler.listeners.forEach { it.onLineAvailable(line, type) } }
    val stderr = thread(isDaemon = true) { pass(process.errorStream, ProcessOutputTypes.STDERR) }
    pass(process.inputStream, ProcessOutputTypes.STDOUT)
    stderr.join()
    return GitCommandResult(commandLine.joinToString(" "), process.waitFor())
  }
}
