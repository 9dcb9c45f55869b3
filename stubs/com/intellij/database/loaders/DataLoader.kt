// Stand-in for the host IDE
package com.intellij.database.loaders

import com.intellij.database.extensions.DataConsumer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface DataLoader {
  suspend fun ensureInitialized(progress: (String) -> Unit)

  fun loadFromFile(project: Project, file: VirtualFile, consumer: DataConsumer)
}
