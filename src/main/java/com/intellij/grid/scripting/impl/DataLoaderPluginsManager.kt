package com.intellij.grid.scripting.impl

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.Notification
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * The data loader plug-ins known to exist, to suggest for files that no loader script handles.
 */
object DataLoaderPluginsManager {
  class DataLoaderPlugin(val pluginId: String, val name: String, val extensions: Set<String>)

  private val plugins = listOf(DataLoaderPlugin("com.intellij.grid.loader.xls", "XLS Loader", setOf("xls", "xlsx")))

  // Suggests the plug-in that is not installed yet and handles the file
  fun suggestPlugin(project: Project, file: VirtualFile) {
    val extension = file.extension?.lowercase() ?: return
    val plugin = plugins.find { extension in it.extensions && !PluginManagerCore.isPluginInstalled(PluginId.getId(it.pluginId)) } ?: return
    Notification("Data Loaders", "${file.name} can be opened by a plug-in", "${plugin.name} loads .$extension files.")
      .addAction(InstallPluginAction(plugin, "Install ${plugin.name}"))
      .notify(project)
  }
}
