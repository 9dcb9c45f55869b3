// Stand-in for the host IDE
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileEditor : Disposable

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean

  fun createEditor(project: Project, file: VirtualFile): FileEditor
}

class FileDocumentManager {
  // The terminal host opens no text editors, so no file has an unsaved document.
  fun getCachedDocument(file: VirtualFile): Any? = null

  fun saveDocument(document: Any) {}

  companion object {
    @JvmStatic
    fun getInstance(): FileDocumentManager = FileDocumentManager()
  }
}
