/*
 * Wraps an IDE script engine created under the extension-scripts plugin class loader, so that the
 * shared runner base can bind variables and evaluate script text through it. Construction gets the
 * engine first. The init block then registers the progress consumer, points the grape.root system
 * property at the data loader Grape directory, and initialises the base with the engine's
 * language. callBack runs later work under the same class loader the engine was built with.
 */
package com.intellij.grid.scripting.impl

import com.intellij.database.extensions.ExtensionScriptsUtil
import com.intellij.database.extensions.ExtractorScripts
import com.intellij.grid.scripting.rt.util.DatabaseExtensionScriptRunnerBase
import com.intellij.ide.script.IdeScriptEngine
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.ClassLoaderUtil
import java.nio.file.Path

class DatabaseExtensionScriptRunnerInIde(
  scriptPath: Path,
  consumer: DatabaseExtensionScriptRunnerBase.ProgressMessagesConsumer
) : DatabaseExtensionScriptRunnerBase() {

  private val classLoader = ExtensionScriptsUtil.getClassLoader(ExtractorScripts.getPluginId())
  /**
   * If no engine can be obtained for the script, construction stops with ProcessCanceledException,
   * so no runner ever exists without an engine.
   */
  val engine: IdeScriptEngine = ExtensionScriptsUtil.getEngineFor(
          null, classLoader, scriptPath, null, true) ?: throw ProcessCanceledException()

  init {
    setDependenciesProgressConsumer(consumer)
    // This is a JVM-wide system property, so it also affects every other script or component that
    // reads grape.root in this process.
    System.setProperty("grape.root", DataLoaderManager.getGrapeDir().toString())
    // This runs after the engine property is initialised, because Kotlin runs property
    // initialisers and init blocks in declaration order.
    initEngine(engine.language)
  }

  override fun bind(name: String, what: Any?) {
    engine.setBinding(name, what)
  }

  override fun eval(text: String): Any? = engine.eval(text)

  fun cleanup() {
  }

  // Runs the callback with the extension scripts class loader as the context class loader
  fun <T> callBack(f: () -> T): T {
    // The result of f is returned unchanged, and any Throwable it throws passes through to the
    // caller.
    return ClassLoaderUtil.computeWithClassLoader<T, Throwable>(classLoader) {
      f()
    }
  }

}
