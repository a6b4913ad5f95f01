// Stand-in for the IDE host (not its code): only the members this plug-in calls, doing the real work.
package com.intellij.indexing.shared.platform.hash

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.IndexedFile

interface SharedIndexContentHash {
  val providerId: String
  val version: String
  val hashLength: Int
  val contentBased: Boolean
  val performanceRank: Double
}

interface SharedIndexContentHashProvider {
  val info: SharedIndexContentHash

  fun computeHash(content: IndexedFile): ByteArray?
}

class SharedIndexContentHashExporterContext(val project: Project, val allFiles: Collection<VirtualFile>)

interface SharedIndexContentHashExporter {
  val info: SharedIndexContentHash

  fun createHashProvider(context: SharedIndexContentHashExporterContext, indicator: ProgressIndicator): SharedIndexContentHashProvider?
}
