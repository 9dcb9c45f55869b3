package com.intellij.grid.scripting.impl

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Opens a file that a loader script handles in the data grid. For any other file it may suggest
 * the loader plug-in that handles it.
 */
class ScriptedTableFileEditorProvider : FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile): Boolean {
    if (DataLoaderManager.getLoader(file) != null) return true
    DataLoaderPluginsManager.suggestPlugin(project, file)
    return false
  }

  override fun createEditor(project: Project, file: VirtualFile): FileEditor =
    ScriptedTableFileEditor(project, file, DataLoaderManager.getLoader(file)!!)
}
