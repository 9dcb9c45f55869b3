/*
 * Runs a user loader script inside the IDE process. Construction creates an in-IDE script runner,
 * binds a LoaderImpl under the name LOADER, and evaluates the script. The script is expected to
 * register its load callback through LOADER.load, and the callback is kept in LoaderImpl.load.
 * Each runLoad adapts the caller's DataConsumer to Loader.DataConsumer and invokes the stored
 * callback with the parameters under the extension class loader. If the script never registered a
 * callback, the default no-op runs and no columns or rows reach the consumer.
 */
package com.intellij.grid.scripting.impl

import com.intellij.database.extensions.DataConsumer
import com.intellij.database.extensions.ExtensionScriptsUtil
import com.intellij.grid.scripting.rt.bindings.Loader
import com.intellij.grid.scripting.rt.bindings.Loader.LoadContext
import com.intellij.grid.scripting.rt.util.DatabaseExtensionScriptRunnerBase
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.util.ExceptionUtil
import com.intellij.util.ThrowableConsumer
import java.nio.file.Path

private val logger = logger<LoaderScriptRunnerImpl>()

class LoaderScriptRunnerImpl(
  scriptPath: Path,
  dependenciesProgressConsumer: DatabaseExtensionScriptRunnerBase.ProgressMessagesConsumer
) : RestrictedScriptRunnerService.LoaderScriptRunner {

  // Assigned once in init, and used by every runLoad and by cleanup.
  private val loader: LoaderImpl

  override fun runLoad(project: Project, parameters: Map<String, Any>, dataConsumer: DataConsumer) {
    loader.runLoad(project, parameters, object : Loader.DataConsumer {
      override fun consumeColumns(names: Array<String>, types: Array<Class<*>>) {
        dataConsumer.consumeColumns(names, types)
      }

      override fun consume(vararg row: Any?) {
        dataConsumer.consume(*row)
      }
    })
  }

  init {
    val runner = DatabaseExtensionScriptRunnerInIde(scriptPath, dependenciesProgressConsumer)
    loader = LoaderImpl(runner)
    // The binding must exist before the script is evaluated, because the script may reference
    // LOADER at its top level.
    runner.bind("LOADER", loader)
    try {
      ExtensionScriptsUtil.evalScript(null, runner.engine, scriptPath)
    }
    catch (c: ProcessCanceledException) {
      throw c
    }
    catch (e : Throwable) {
      logger.warn(e)
      // Only the direct cause is checked. For example, a script error whose cause is
      // ProcessCanceledException is turned back into that cancellation. A cancellation nested two
      // levels deep is not unwrapped, and the original error is rethrown instead.
      e.cause.let { if (it is ProcessCanceledException) ExceptionUtil.rethrow(it) }
      throw e
    }
  }

  override fun cleanup() {
    loader.cleanup()
  }

  // Gives the callback read access to one run's parameters and its consumer; a new instance is
  // made for every runLoad.
  private data class LoadContextImpl(
    private val parameters: Map<String, Any>,
    private val consumer: Loader.DataConsumer
  ) : Loader.LoadContext {
    override fun getParameters(): Map<String, Any> = parameters

    override fun getDataConsumer(): Loader.DataConsumer = consumer
  }

  private class LoaderImpl(private val runner: DatabaseExtensionScriptRunnerInIde) : Loader {

    /**
     * Starts as a no-op. Each call to load replaces it, so if the script registers several
     * callbacks, only the last one runs.
     */
    var load: ThrowableConsumer<LoadContext, Exception> = ThrowableConsumer {}
      private set

    fun runLoad(project: Project, parameters: Map<String, Any>, dataConsumer: Loader.DataConsumer) {
      runner.callBack {
        // The parameters and consumer reach the script only through this context, and the project
        // argument is not passed on.
        load.consume(LoadContextImpl(parameters = parameters, consumer = dataConsumer))
      }
    }

    override fun load(load: ThrowableConsumer<LoadContext, Exception>) {
      this.load = load
    }

    fun cleanup() {
      runner.cleanup()
    }
  }

}
