// Stand-in for the host IDE
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

class Application : Disposable {
  /**
   * Any class with a no-arg constructor becomes a service on first request, unlike the IntelliJ
   * Platform, where services must be declared.
   */
  private val services = ConcurrentHashMap<Class<*>, Any>()

  // One instance per service class, made by its no-arg constructor
  fun <T : Any> getService(cls: Class<T>): T =
    cls.cast(services.computeIfAbsent(cls) { cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance() })

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  override fun dispose() {
    services.values.forEach { (it as? Disposable)?.dispose() }
    services.clear()
  }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

class ModalityState {
  companion object {
    @JvmStatic
    fun defaultModalityState(): ModalityState = ModalityState()
  }
}

// A terminal host has no modal dialogs, so the modality adds nothing to the context.
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

/**
 * Reads host.config.path and host.system.path, not the IntelliJ idea.config.path and
 * idea.system.path properties.
 */
object PathManager {
  private fun path(property: String, dir: String): Path =
    Path.of(System.getProperty(property) ?: (System.getProperty("user.home") + "/.grid-host/" + dir))

  @JvmStatic
  fun getConfigDir(): Path = path("host.config.path", "config")

  @JvmStatic
  fun getSystemDir(): Path = path("host.system.path", "system")
}
