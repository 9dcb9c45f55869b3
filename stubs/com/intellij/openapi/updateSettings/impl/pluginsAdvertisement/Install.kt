// Stand-in for the host IDE
package com.intellij.openapi.updateSettings.impl.pluginsAdvertisement

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project

// Marks the plug-ins installed and enabled; the terminal host has no plug-in repository to download from.
fun installAndEnable(project: Project?, pluginIds: Set<PluginId>, onSuccess: Runnable) {
  PluginManagerCore.installed.addAll(pluginIds)
  onSuccess.run()
}
