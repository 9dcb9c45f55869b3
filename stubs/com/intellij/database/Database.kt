// Stand-in for the host IDE
package com.intellij.database

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

object DataGridBundle {
  // The terminal host has no message bundle, so a message is its key.
  @JvmStatic
  fun message(key: String): String = key
}

@Service
class GridScopeProvider : Disposable {
  val cs = CoroutineScope(SupervisorJob())

  override fun dispose() = cs.cancel()
}
