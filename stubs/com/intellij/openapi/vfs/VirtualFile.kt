// Stand-in for the host IDE
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Path

open class VirtualFile(private val nioPath: Path) : UserDataHolderBase() {
  val path: String get() = nioPath.toString()

  val name: String get() = nioPath.fileName.toString()

  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
}

interface VirtualFileWithId {
  val id: Int
}

// A file of the local file system, with an id that is the same for the same path
class LocalVirtualFile(nioPath: Path) : VirtualFile(nioPath.toAbsolutePath().normalize()), VirtualFileWithId {
  override val id: Int = path.hashCode()
}
