package com.intellij.grid.scripting.impl

import com.intellij.grid.scripting.rt.RemoteScriptMain
import com.intellij.grid.scripting.rt.RemoteScriptService
import java.io.ByteArrayInputStream
import java.io.File
import java.io.ObjectInputStream
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.Base64

/**
 * The separate process that runs loader scripts: RemoteScriptMain in a child JVM with this
 * program's class path.
 */
class RemoteScriptServiceRemote(private val serviceClass: Class<RemoteScriptService>) {
  private var process: Process? = null
  private var service: RemoteScriptService? = null

  // Starts the child process when none is alive, and returns its service
  @Synchronized
  fun acquire(target: Unit, configuration: Unit, listener: Any?): RemoteScriptService {
    if (process?.isAlive == true) return service!!
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    val child = ProcessBuilder(java, "-Dgrape.root=${DataLoaderManager.getGrapeDir()}", "-cp", classPath(),
                               RemoteScriptMain::class.java.name)
      .redirectError(ProcessBuilder.Redirect.INHERIT)
      .start()
    val stub = child.inputStream.bufferedReader().readLine() ?: throw IllegalStateException("The script process ended at its start")
    service = serviceClass.cast(ObjectInputStream(ByteArrayInputStream(Base64.getDecoder().decode(stub))).readObject())
    process = child
    return service!!
  }

  @Synchronized
  fun stopAll() {
    process?.destroy()
    process = null
    service = null
  }

  // Started by Maven's exec plug-in, the program's classes come from a class loader of their own.
  private fun classPath(): String =
    (javaClass.classLoader as? URLClassLoader)?.urLs?.joinToString(File.pathSeparator) { Path.of(it.toURI()).toString() }
    ?: System.getProperty("java.class.path")
}
