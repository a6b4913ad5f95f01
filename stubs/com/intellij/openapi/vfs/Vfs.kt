// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.openapi.vfs

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

abstract class VirtualFileSystem

object LocalFileSystem : VirtualFileSystem() {
  fun getInstance(): LocalFileSystem = this
}

/**
 * A file or directory of the local file system, equal to another of the same path.
 */
class VirtualFile(path: Path) {
  private val path: Path = path.toAbsolutePath().normalize()
  val name: String get() = path.fileName?.toString() ?: ""
  val parent: VirtualFile? get() = path.parent?.let(::VirtualFile)
  val isDirectory: Boolean get() = Files.isDirectory(path)
  val isValid: Boolean get() = Files.exists(path)
  val fileSystem: VirtualFileSystem get() = LocalFileSystem

  fun toNioPath(): Path = path

  /**
   * Writes new content as the host does on an edit: the async listeners are asked first, and
   * their appliers run around the write.
   */
  fun setBinaryContent(content: ByteArray) {
    val appliers = VirtualFileManager.listeners.mapNotNull { it.prepareChange(listOf(VFileEvent(this))) }
    appliers.forEach { it.beforeVfsChange() }
    Files.write(path, content)
    appliers.forEach { it.afterVfsChange() }
  }

  override fun equals(other: Any?): Boolean = other is VirtualFile && path == other.path

  override fun hashCode(): Int = path.hashCode()

  override fun toString(): String = path.toString()
}

object VfsUtil {
  fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
    file.toNioPath().startsWith(ancestor.toNioPath()) && !(strict && file == ancestor)
}

object VirtualFileManager {
  internal val listeners = CopyOnWriteArrayList<AsyncFileListener>()

  fun getInstance(): VirtualFileManager = this

  fun findFileByNioPath(path: Path): VirtualFile? = path.takeIf(Files::exists)?.let(::VirtualFile)

  /**
   * The listener is removed when [parentDisposable] is disposed.
   */
  fun addAsyncFileListener(listener: AsyncFileListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }
}

interface AsyncFileListener {
  fun prepareChange(events: List<VFileEvent>): ChangeApplier?

  interface ChangeApplier {
    fun beforeVfsChange() {
    }

    fun afterVfsChange() {
    }
  }
}
