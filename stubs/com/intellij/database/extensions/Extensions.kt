// Stand-in for the host IDE
package com.intellij.database.extensions

import com.intellij.ide.script.IdeScriptEngine
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import javax.script.ScriptEngineManager

object ExtensionScriptsUtil {
  @JvmStatic
  fun getClassLoader(pluginId: PluginId): ClassLoader = ExtensionScriptsUtil::class.java.classLoader

  // A JSR-223 engine chosen by the script's file extension, null where none
  @JvmStatic
  fun getEngineFor(project: Project?, classLoader: ClassLoader?, script: Path, environment: Any?, initialize: Boolean): IdeScriptEngine? =
    ScriptEngineManager(classLoader).getEngineByExtension(script.fileName.toString().substringAfterLast('.'))?.let { IdeScriptEngine(it) }

  @JvmStatic
  fun evalScript(project: Project?, engine: IdeScriptEngine, script: Path): Any? = engine.eval(Files.readString(script))
}

object ExtractorScripts {
  @JvmStatic
  fun getPluginId(): PluginId = PluginId.getId("com.intellij.database")
}
