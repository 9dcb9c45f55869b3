// Stand-in for the host IDE
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import java.util.concurrent.ConcurrentHashMap

object PluginManagerCore {
  // The plug-ins installed and enabled while the host runs
  val installed: MutableSet<PluginId> = ConcurrentHashMap.newKeySet()

  @JvmStatic
  fun isPluginInstalled(id: PluginId): Boolean = id in installed
}
