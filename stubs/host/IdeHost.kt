// Launcher of the stand-in IDE host (not the IDE's code): opens a project, loads the plug-in's
// META-INF/plugin.xml and plays the host's part for the commands read from standard input.
package host

import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashExporter
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashExporterContext
import com.intellij.indexing.shared.platform.hash.SharedIndexContentHashProvider
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexRecentCommits
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContentImpl
import org.w3c.dom.Element
import java.nio.file.Files
import java.nio.file.Path
import java.util.HexFormat
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.streams.toList

object PluginDescriptor {
  private val document by lazy {
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(javaClass.getResourceAsStream("/META-INF/plugin.xml"))
  }

  fun elements(tag: String): List<Element> = document.getElementsByTagName(tag).let { List(it.length) { i -> it.item(i) as Element } }

  /**
   * Makes the named class as the host does, private and internal classes included.
   */
  fun create(className: String): Any = Class.forName(className).getDeclaredConstructor().apply { isAccessible = true }.newInstance()

  inline fun <reified T> extensions(tag: String): List<T> = elements(tag).map { create(it.getAttribute("implementation")) as T }
}

/**
 * One open project with the plug-in loaded. Each command returns once the background tasks it
 * queued are done and the UI work they queued has run.
 */
class IdeHost(baseDir: Path) {
  val project = Project(baseDir)
  private val base = Path.of(project.basePath!!)
  private val application = ApplicationManager.getApplication()
  private val hashProviders = PluginDescriptor.extensions<SharedIndexContentHashProvider>("contentHashProvider")
  private val hashExporters = PluginDescriptor.extensions<SharedIndexContentHashExporter>("contentHashExporter")
  private val recentCommits = PluginDescriptor.extensions<ProjectSharedIndexRecentCommits>("projectRecentCommits")
  private val actions = PluginDescriptor.elements("action").associate { it.getAttribute("id") to PluginDescriptor.create(it.getAttribute("class")) as AnAction }

  init {
    command {
      for (activity in PluginDescriptor.extensions<ProjectActivity>("postStartupActivity")) {
        suspend { activity.execute(project) }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
      }
    }
  }

  private fun <T> command(action: () -> T): T = action().also { application.flush() }

  fun file(relativePath: String): VirtualFile? = base.resolve(relativePath).takeIf(Files::isRegularFile)?.let(::VirtualFile)

  /**
   * Every regular file under the base directory, .git left out, by relative path.
   */
  private fun files(): Map<String, VirtualFile> = Files.walk(base).use { paths ->
    paths.filter { Files.isRegularFile(it) && base.relativize(it).none { name -> name.toString() == ".git" } }.toList()
  }.associate { base.relativize(it).toString() to VirtualFile(it) }.toSortedMap()

  private fun hashes(providers: List<SharedIndexContentHashProvider>) = files().mapValues { (_, file) ->
    val content = FileContentImpl.createByContent(file) { Files.readAllBytes(file.toNioPath()) }
    providers.firstNotNullOfOrNull { it.computeHash(content) }
  }

  /**
   * The host's indexing pass, in dumb mode: each file's hash from the first registered provider that
   * gives one.
   */
  fun index(): Map<String, ByteArray?> = command {
    project.isDumb = true
    try {
      hashes(hashProviders)
    }
    finally {
      project.isDumb = false
    }
  }

  /**
   * Update, then actionPerformed when the update left it enabled. Null for an unknown action id.
   */
  fun action(id: String, file: VirtualFile?): Boolean? = command {
    val action = actions[id] ?: return@command null
    val event = AnActionEvent(project, listOfNotNull(file?.let { PlatformDataKeys.VIRTUAL_FILE to it }).toMap())
    action.update(event)
    event.presentation.isEnabled.also { if (it) action.actionPerformed(event) }
  }

  /**
   * Each file's hash from the first provider that an exporter makes, or null when none makes one.
   */
  fun export(): Map<String, ByteArray?>? = command {
    val context = SharedIndexContentHashExporterContext(project, files().values)
    hashExporters.firstNotNullOfOrNull { it.createHashProvider(context, ProgressIndicator()) }?.let { hashes(listOf(it)) }
  }

  fun commits(): List<String> = command { recentCommits.flatMap { it.listRecentCommits(project, ProgressIndicator()) } }

  fun edit(file: VirtualFile, text: String) = command { file.setBinaryContent(text.toByteArray()) }

  fun close() = command { project.close() }
}

fun main(args: Array<String>) {
  val host = IdeHost(Path.of(args.single()))
  fun print(hashes: Map<String, ByteArray?>) = hashes.forEach { (path, hash) -> println("$path ${hash?.let(HexFormat.of()::formatHex)}") }
  fun file(path: String) = host.file(path) ?: null.also { println("No such file: $path") }
  for (line in generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty)) {
    val words = line.split(" ", limit = 3)
    when (words[0]) {
      "index" -> print(host.index())
      "export" -> host.export()?.let(::print) ?: println("no provider")
      "commits" -> host.commits().forEach(::println)
      "edit" -> file(words.getOrElse(1) { "" })?.let { host.edit(it, words.getOrElse(2) { "" }) }
      "action" -> {
        val id = words.getOrElse(1) { "" }
        val path = words.getOrNull(2)
        val file = path?.let(::file)
        if (path != null && file == null) continue
        when (host.action(id, file)) {
          null -> println("No such action: $id")
          false -> println("$id is disabled")
          true -> {}
        }
      }
      "close" -> break
      else -> println("Unknown command: $line")
    }
  }
  host.close()
}
