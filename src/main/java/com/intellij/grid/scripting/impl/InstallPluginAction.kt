/*
 * Offers a notification button that installs and enables the plugin named by a data loader plugin
 * entry, then expires the notification.
 */
package com.intellij.grid.scripting.impl

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.installAndEnable
import org.jetbrains.annotations.Nls

internal class InstallPluginAction(private val plugin: DataLoaderPluginsManager.DataLoaderPlugin, name: @Nls String) : NotificationAction(name) {
  override fun actionPerformed(e: AnActionEvent, notification: Notification) {
    val project = e.project
    // The plugin id string becomes a one-element set, and expire is passed as the completion
    // callback, so the notification stays until installation finishes.
    installAndEnable(project, setOf(PluginId.getId(plugin.pluginId))) { notification.expire() }
  }
}
