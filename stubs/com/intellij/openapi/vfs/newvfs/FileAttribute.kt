// Stand-in for the host IDE
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap

// Keeps the bytes written for each file id, for as long as the host runs
class FileAttribute(val id: String, val version: Int, val fixedSize: Boolean) {
  private val stored = ConcurrentHashMap<Int, ByteArray>()

  /**
   * The version is never checked, unlike the IntelliJ Platform, where data written under another
   * version reads back as null.
   */
  fun readFileAttribute(file: VirtualFile): AttributeInputStream? =
    stored[(file as VirtualFileWithId).id]?.let { AttributeInputStream(ByteArrayInputStream(it)) }

  fun writeFileAttribute(file: VirtualFile): AttributeOutputStream =
    AttributeOutputStream(ByteArrayOutputStream()) { stored[(file as VirtualFileWithId).id] = it }
}

class AttributeInputStream(input: ByteArrayInputStream) : DataInputStream(input)

class AttributeOutputStream(private val bytes: ByteArrayOutputStream, private val onClose: (ByteArray) -> Unit) : DataOutputStream(bytes) {
  override fun close() {
    super.close()
    onClose(bytes.toByteArray())
  }
}
