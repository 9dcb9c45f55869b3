/*
 * Finds the loader script for a data file by its extension and keeps one loader per script. Each
 * loader creates its runner at its first ensureInitialized or loadFromFile call and keeps it; the
 * runner works in this process or through a service of the separate process. getGrapeDir rewrites
 * the Grape config each time, listing the local Ivy repositories ahead of Maven Central.
 */
package com.intellij.grid.scripting.impl

import com.intellij.database.extensions.DataConsumer
import com.intellij.database.loaders.DataLoader
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DataLoaderManager {
  /**
   * Keyed by script path, so all files with the same extension share one loader and its runner.
   */
  private val loaders = ConcurrentHashMap<Path, DataLoader>()

  /**
   * Loader scripts live here. A script Name.EXT.groovy loads the files whose extension is EXT.
   */
  @JvmStatic
  fun getScriptsDir(): Path = PathManager.getConfigDir().resolve("loaders")

  // One loader per script
  @JvmStatic
  fun getLoader(file: VirtualFile): DataLoader? {
    val extension = file.extension ?: return null
    if (!Files.isDirectory(getScriptsDir())) return null
    // Only the first match counts, so data.csv matches Table.csv.groovy, and with several matches
    // the directory stream's order picks one.
    val script = Files.newDirectoryStream(getScriptsDir(), "*.$extension.groovy").use { it.firstOrNull() } ?: return null
    return loaders.computeIfAbsent(script) { LoaderScriptDataLoader(it) }
  }

  /**
   * Grape's folder, with the Grape config whose chain asks the registered local Ivy repositories
   * first, then Maven Central.
   */
  @JvmStatic
  fun getGrapeDir(): Path {
    val dir = Files.createDirectories(PathManager.getSystemDir().resolve("grapes"))
    // Each repository is reduced to its class, whose simple name serves as both the Ivy type name
    // and the element in the chain.
    val local = ServiceLoader.load(BaseIvyLocalRepository::class.java, javaClass.classLoader).map { it.javaClass }
    Files.writeString(dir.resolve("grapeConfig.xml"), """
      <ivysettings>
        <settings defaultResolver="downloadGrapes"/>
        ${local.joinToString("") { "<typedef name=\"${it.simpleName}\" classname=\"${it.name}\"/>" }}
        <resolvers>
          <chain name="downloadGrapes" returnFirst="true">
            ${local.joinToString("") { "<${it.simpleName}/>" }}
            <ibiblio name="ibiblio" m2compatible="true"/>
          </chain>
        </resolvers>
      </ivysettings>
    """.trimIndent())
    return dir
  }
}

/**
 * Runs a loader script in the separate restricted process, or in this process when the system
 * property grid.scripting.in.ide is true.
 */
class LoaderScriptDataLoader(private val scriptPath: Path) : DataLoader {
  /**
   * Volatile so the unlocked null check in ensureInitialized sees a runner set by another thread.
   */
  @Volatile
  private var runner: RestrictedScriptRunnerService.LoaderScriptRunner? = null

  override suspend fun ensureInitialized(progress: (String) -> Unit) {
    if (runner == null) withContext(Dispatchers.IO) { runner(progress) }
  }

  /**
   * Synchronized so each loader creates one runner, which keeps the progress callback of whichever
   * caller created it.
   */
  @Synchronized
  private fun runner(progress: (String) -> Unit): RestrictedScriptRunnerService.LoaderScriptRunner =
    runner ?: (if (System.getProperty("grid.scripting.in.ide") == "true") LoaderScriptRunnerImpl(scriptPath, progress)
               else service<RestrictedScriptRunnerService>().createLoaderScriptRunner(scriptPath, progress)).also { runner = it }

  /**
   * Without an earlier ensureInitialized, the runner is created here on the calling thread with no
   * progress output.
   */
  override fun loadFromFile(project: Project, file: VirtualFile, consumer: DataConsumer) {
    runner {}.runLoad(project, mapOf("FILE" to file.path), consumer)
  }
}
