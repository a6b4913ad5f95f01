/*
 * Runs the Git-hash plug-in end to end through IdeHost on a real repository built in a temporary
 * directory, then checks its hashes, exports, commit lists and actions against what the git
 * command line reports. Each test sets registry keys as JVM system properties, and Registry reads
 * these before the plugin.xml defaults. After each test, every host still open is closed and the
 * properties are restored. Expected hashes are SHA-1 over the Git blob id, which is how
 * IndexedHashesSupport derives an indexed hash from a content hash.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.git.GitHashesProjectServiceWrapper
import com.intellij.indexing.shared.git.GitHashesProjectServiceWrapperDriver
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.vfs.VirtualFile
import host.IdeHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

private const val HASHES = "shared.index.git.hashes"
private const val REQUESTS = "shared.index.git.hashes.requestBeforeCompute"
private const val MIN_FILES = "shared.index.git.hashes.minFiles"
private const val COMMITS = "shared.index.project.git.commits"

/**
 * Drives the plug-in through the stand-in host, as the launcher does, on a real Git repository:
 * a.txt and "a.txt copy" committed first, src/b.txt and c.txt next, then c.txt changed and
 * untracked.txt added.
 */
class GitHashesJobsTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Holds the value each key had before the test, or null when it was unset. It is recorded only
   * on the key's first change, so closeAndRestore puts back the original.
   */
  private val savedRegistry = HashMap<String, String?>()
  private val hosts = ArrayList<IdeHost>()

  private fun git(vararg args: String): String {
    val command = listOf("git", "-c", "user.name=Test", "-c", "user.email=test@example.com") + args
    val process = ProcessBuilder(command).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    // Reads all standard output before waiting, so a full pipe cannot stall the process; a nonzero
    // exit fails the test with the command as its message.
    return process.inputStream.bufferedReader().readText().also { assertEquals(0, process.waitFor(), "$command") }
  }

  private fun write(path: String, text: String) {
    Files.createDirectories(dir.resolve(path).parent)
    Files.writeString(dir.resolve(path), text)
  }

  private fun registry(key: String, value: Any) {
    if (key !in savedRegistry) savedRegistry[key] = System.getProperty(key)
    System.setProperty(key, value.toString())
  }

  private fun open() = IdeHost(dir).also(hosts::add)

  /**
   * git hash-object prints the blob id in hex; SHA-1 over those bytes matches
   * IndexedHashesSupport.calculateIndexedHash for that content hash.
   */
  private fun expectedHash(path: String): ByteArray =
    MessageDigest.getInstance("SHA-1").digest(HexFormat.of().parseHex(git("hash-object", path).trim()))

  private fun log() = git("log", "--format=%H").lines().filter(String::isNotBlank)

  private fun stdout(action: () -> Unit): String {
    val saved = System.out
    val out = ByteArrayOutputStream()
    System.setOut(PrintStream(out, true))
    try {
      action()
    }
    finally {
      // Restored in finally, so a failing action cannot leave later output going into the buffer.
      System.setOut(saved)
    }
    return out.toString()
  }

  @BeforeEach
  fun createRepository() {
    git("init", "-q")
    write("a.txt", "alpha")
    write("a.txt copy", "space")
    git("add", ".")
    git("commit", "-qm", "first")
    write("src/b.txt", "beta")
    write("c.txt", "gamma")
    git("add", ".")
    git("commit", "-qm", "second")
    // Leaves c.txt modified against its commit and untracked.txt never added.
    write("c.txt", "changed")
    write("untracked.txt", "new")
  }

  @AfterEach
  fun closeAndRestore() {
    // Skips hosts a test already closed, since closing again would dispose their services a second
    // time.
    hosts.filter { !it.project.isDisposed }.forEach(IdeHost::close)
    savedRegistry.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
  }

  @Test
  fun `opening registers the Git root while the key is on, reopening replaces it, closing unregisters it`() {
    registry(REQUESTS, 0)
    registry(HASHES, false)
    val off = open()
    // The first indexing pass after opening yields no hashes (see the next test), so one pass runs
    // before each check.
    off.index()
    assertNull(off.index()["a.txt"])
    off.close()

    registry(HASHES, true)
    val first = open()
    // Two hosts share one root: closing the first must not remove what the second registered,
    // which still yields a hash below.
    val second = open()
    first.close()
    second.index()
    assertContentEquals(expectedHash("a.txt"), second.index()["a.txt"])
    second.close()
    assertNull(second.index()["a.txt"])
  }

  @Test
  fun `indexing gives committed unmodified files their Git-backed hash and no other file`() {
    registry(REQUESTS, 0)
    val host = open()
    assertTrue(host.index().values.all { it == null })
    val hashes = host.index()
    assertContentEquals(expectedHash("a.txt"), hashes["a.txt"])
    assertContentEquals(expectedHash("src/b.txt"), hashes["src/b.txt"])
    // c.txt is modified and untracked.txt uncommitted; "a.txt copy" is committed unchanged yet is
    // also expected without a hash.
    assertEquals(setOf("c.txt", "untracked.txt", "a.txt copy"), hashes.filterValues { it == null }.keys)
  }

  @Test
  fun `no hash for the first N requests, nor when collection was asked for outside dumb mode`() {
    // With the threshold at five, the first two passes give nothing and the third gives a hash.
    registry(REQUESTS, 5)
    val host = open()
    repeat(2) { assertNull(host.index()["a.txt"]) }
    assertNotNull(host.index()["a.txt"])
    host.close()

    registry(REQUESTS, 0)
    val smart = open()
    stdout { smart.action("ComputeGitFileHash", smart.file("a.txt")) }
    smart.index()
    assertNull(smart.index()["a.txt"])
  }

  @Test
  fun `an edit drops the file's hash, while hashes resolve and after publication`() {
    registry(REQUESTS, 0)
    val host = open()
    val service = host.project.service<GitHashesProjectService>()
    val a = host.file("a.txt")!!
    val b = host.file("src/b.txt")!!
    // The driver resolves inline and rewrites src/b.txt with its same content after resolving but
    // before the callback, so that edit falls inside the resolving window.
    val wrapper = GitHashesProjectServiceWrapper(service.getGitRootFile()!!, object : GitHashesProjectServiceWrapperDriver {
      override fun resolveGitHashesInBackground(callback: (GitBlobSet?) -> Unit) {
        val blobs = service.resolveGitHashes(ProgressIndicator())
        b.setBinaryContent("beta".toByteArray())
        callback(blobs)
      }
    }, service)
    wrapper.startCollecting()
    ApplicationManager.getApplication().flush()
    // b was written during resolution, so its hash is dropped even though its content did not
    // change.
    assertNull(wrapper.computeGitHash(b, action = GitBlobSet::find))
    assertNotNull(wrapper.computeGitHash(a, action = GitBlobSet::find))

    host.index()
    host.edit(a, "edited")
    val hashes = host.index()
    assertNull(hashes["a.txt"])
    assertContentEquals(expectedHash("src/b.txt"), hashes["src/b.txt"])
  }

  @Test
  fun `export makes a provider of fresh hashes only above M local files`() {
    val host = open()
    registry(MIN_FILES, 5)
    // The context holds five files, and five is not above five, so no provider is made; with four,
    // one is.
    assertNull(host.export())
    registry(MIN_FILES, 4)
    val hashes = host.export()!!
    assertContentEquals(expectedHash("a.txt"), hashes["a.txt"])
    assertNull(hashes["c.txt"])
  }

  @Test
  fun `recent commits are the Git log, newest first, and none when switched off`() {
    val host = open()
    assertEquals(log(), host.commits())
    registry(COMMITS, false)
    assertEquals(emptyList(), host.commits())
  }

  @Test
  fun `Compute Git File Hash shows the selected file's hash and is disabled without a file`() {
    registry(REQUESTS, 0)
    val host = open()
    host.index()
    val a = host.file("a.txt")!!
    val out = stdout { assertEquals(true, host.action("ComputeGitFileHash", a)) }
    assertContains(out, "File $a has hash: ${expectedHash("a.txt").contentToString()}")
    assertEquals(false, host.action("ComputeGitFileHash", null))
  }

  @Test
  fun `Dump Git Recent Commits shows the commits and is disabled without exactly one repository`() {
    val host = open()
    val out = stdout { assertEquals(true, host.action("DumpGitRecentCommits", null)) }
    assertContains(out, "Detected the following commits\n" + log().joinToString("\n"))
    // A nested repository makes GitRepositoryManager report two roots.
    git("init", "-q", "nested")
    assertEquals(false, host.action("DumpGitRecentCommits", null))
  }

  @Test
  fun `withIgnoredItems gives the same set when nothing matched and an empty set when all went`() {
    val blobs = GitBlobSetBuilder(VirtualFile(dir)).add("a.txt", byteArrayOf(1)).add("src/b.txt", byteArrayOf(2)).build()
    // Matching is by whole relative path, so other/b.txt misses src/b.txt; with nothing removed,
    // the same instance comes back.
    assertSame(blobs, blobs.withIgnoredItems(listOf("x.txt", "other/b.txt")))
    assertTrue(blobs.withIgnoredItems(listOf("a.txt", "src/b.txt")).isEmpty)
  }
}
