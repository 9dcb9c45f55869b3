// Stand-in for the host IDE
package com.intellij.ide.script

import javax.script.ScriptEngine

class IdeScriptEngine(private val engine: ScriptEngine) {
  val language: String get() = engine.factory.languageName

  fun setBinding(name: String, value: Any?) = engine.put(name, value)

  /**
   * Throws the engine's ScriptException, not the platform's IdeScriptException.
   */
  fun eval(script: String): Any? = engine.eval(script)
}
