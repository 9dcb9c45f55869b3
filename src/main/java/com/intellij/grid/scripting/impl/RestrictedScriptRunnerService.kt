/*
 * Application-level service that runs loader scripts in a separate remote script service rather
 * than in the IDE. createLoaderScriptRunner returns a runner backed by a supplier that yields the
 * remote loader script and recreates it when needed. Each runLoad starts a remote session and
 * keeps fetching event batches until fetch returns null, passing columns, rows and progress to the
 * caller and rethrowing remote errors. The session is closed when loading ends, fails or the
 * calling job is cancelled. Disposing the service calls stopAll on the remote handle.
 */
package com.intellij.grid.scripting.impl

import com.intellij.concurrency.currentThreadContext
import com.intellij.database.extensions.DataConsumer
import com.intellij.grid.scripting.rt.RemoteLoaderScript
import com.intellij.grid.scripting.rt.RemoteLoaderSession
import com.intellij.grid.scripting.rt.RemoteScriptService
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Job
import java.nio.file.Path
import java.util.concurrent.CancellationException

private val logger = logger<RestrictedScriptRunnerService>()

@Service
internal class RestrictedScriptRunnerService : Disposable {
  private val remote = RemoteScriptServiceRemote(RemoteScriptService::class.java)

  override fun dispose() {
    remote.stopAll()
  }

  fun createLoaderScriptRunner(scriptPath: Path,
                               dependenciesProgressConsumer: (String) -> Unit): LoaderScriptRunner {
    val remoteLoader: () -> RemoteLoaderScript = createFailsafeLoaderScript(scriptPath)
    return RestrictedLoaderScriptRunner(remoteLoader, dependenciesProgressConsumer)
  }

  // Recreates the loader script whenever the remote service is dead or has been replaced
  private fun createFailsafeLoaderScript(scriptPath: Path): () -> RemoteLoaderScript {
    // This state is captured per supplier, so each script path keeps its own cached session and
    // loader. The synchronized(this) below locks the enclosing service, so all suppliers share one
    // lock.
    var remoteSession: RemoteScriptService? = null
    var remoteLoader: RemoteLoaderScript? = null
    return {
      // The service is acquired on every call and outside the lock, so it is compared against the
      // cached session each time.
      val service = remote.acquire(Unit, Unit, null)
      synchronized(this) {
        if (!isValid(remoteSession)) remoteSession = null
        // For example, if acquire returns a different service instance after a restart, the loader
        // built on the old instance is dropped and a new one is created.
        if (remoteSession == null || remoteSession != service) {
          remoteSession = service
          remoteLoader = null
        }
        if (remoteLoader == null) {
          remoteLoader = remoteSession!!.createLoaderScript(scriptPath.toString())
        }
        remoteLoader!!
      }
    }
  }

  // A null service counts as valid, because nothing is pinged. Any Throwable from ping marks the
  // service as dead.
  private fun isValid(service: RemoteScriptService?): Boolean {
    try {
      service?.ping()
      return true
    }
    catch (th: Throwable) {
      logger.warn("Service is dead", th)
      return false
    }
  }

  interface LoaderScriptRunner {
    fun runLoad(project: Project,
                parameters: Map<String, Any>,
                dataConsumer: DataConsumer)

    fun cleanup()
  }

  internal class RestrictedLoaderScriptRunner(
    val remoteLoader: () -> RemoteLoaderScript,
    val dependenciesProgressConsumer: (String) -> Unit
  ) : LoaderScriptRunner {

    override fun runLoad(
      project: Project,
      parameters: Map<String, Any>,
      dataConsumer: DataConsumer
    ) {
      startLoading(parameters) { session ->
        // fetch a single event at first, larger batches once data has arrived
        var limit = 1
        while (true) {
          // A null result ends the loop; an empty batch just triggers another fetch.
          val events = session.fetch(limit, 100) ?: break
          for (e in events) {
            dispatch(e, dataConsumer)
            if (e is RemoteLoaderSession.Event.Data) limit = 100
          }
        }
      }
    }

    private inline fun startLoading(parameters: Map<String, Any>,
                                    block: (RemoteLoaderSession) -> Unit) {
      remoteLoader().startLoading(parameters).use { session ->
        val job = currentThreadContext()[Job]
        // With invokeImmediately, a job that is already cancelling closes the session at once.
        // With onCancelling, the close happens as soon as cancellation starts, not when the job
        // completes. Failures that are not cancellations leave closing to use. If the context has
        // no Job, cancellation is not observed here.
        val listener = job?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
          if (cause is CancellationException) {
            session.close()
          }
        }
        try {
          block(session)
        }
        finally {
          // Detaches the handler so that a later cancellation of the same job does not act on this
          // finished session.
          listener?.dispose()
        }
      }
    }

    override fun cleanup() {}

    private fun dispatch(e: RemoteLoaderSession.Event, dataConsumer: DataConsumer) {
      when (e) {
        is RemoteLoaderSession.Event.Data -> {
          e.data.forEach {
            // Each element of the batch must be an object array, otherwise the cast fails with
            // ClassCastException.
            it as Array<Any?>
            // The spread copies each row before it is handed on, so the consumer never shares the
            // array held by the event.
            dataConsumer.consume(*it)
          }
        }

        is RemoteLoaderSession.Event.Columns -> dataConsumer.consumeColumns(e.names, e.types)
        is RemoteLoaderSession.Event.Error -> throw e.throwable
        is RemoteLoaderSession.Event.Progress -> dependenciesProgressConsumer(e.message)
      }
    }
  }
}
