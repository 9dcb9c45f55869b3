/*
 * Serves loader scripts in the child process over RMI. Each script object evaluates its file once
 * and runs every load as a session. A daemon thread runs the registered load function and turns
 * columns, batched rows, dependency progress and errors into events on a bounded queue, which the
 * parent drains with fetch. The producer blocks when the queue is full, so a load advances only as
 * fast as it is fetched.
 */
package com.intellij.grid.scripting.rt

import com.intellij.grid.scripting.rt.RemoteLoaderSession.Event
import com.intellij.grid.scripting.rt.bindings.Loader
import com.intellij.grid.scripting.rt.util.DatabaseExtensionScriptRunnerBase
import com.intellij.util.ThrowableConsumer
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.rmi.Remote
import java.rmi.server.RMIServerSocketFactory
import java.rmi.server.RemoteObject
import java.rmi.server.UnicastRemoteObject
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.script.ScriptEngineManager
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The separate process that runs loader scripts: it serves RemoteScriptService over RMI on the
 * loopback address only, and writes the service's stub as one line of Base64 to standard output.
 * It ends when its standard input, held by the parent, closes.
 */
object RemoteScriptMain {
  private val loopback = RMIServerSocketFactory { port -> ServerSocket(port, 0, InetAddress.getLoopbackAddress()) }
  private val service = ScriptService()

  @JvmStatic
  fun main(args: Array<String>) {
    // Set before export, so stubs carry the loopback address.
    System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().hostAddress)
    val bytes = ByteArrayOutputStream()
    // Base64 keeps the serialized stub on one line, which the parent reads with readLine.
    ObjectOutputStream(bytes).use { it.writeObject(RemoteObject.toStub(export(service))) }
    println(Base64.getEncoder().encodeToString(bytes.toByteArray()))
    System.out.flush()
    // Anything a script prints after this goes to standard error, so standard output carries only
    // the stub line.
    System.setOut(System.err)
    // Blocks until the parent closes the pipe; exitProcess is needed because exported objects keep
    // the JVM running.
    System.`in`.readAllBytes()
    exitProcess(0)
  }

  /**
   * Returns the object itself, because RMI passes exported objects to the caller as their stubs.
   */
  fun <T : Remote> export(obj: T): T = obj.also { UnicastRemoteObject.exportObject(it, 0, null, loopback) }
}

private class ScriptService : RemoteScriptService {
  override fun ping() {}

  override fun createLoaderScript(path: String): RemoteLoaderScript = RemoteScriptMain.export(LoaderScript(Path.of(path)))
}

private class LoaderScript(private val path: Path) : RemoteLoaderScript {
  private var load: ThrowableConsumer<Loader.LoadContext, Exception>? = null

  override fun startLoading(parameters: Map<String, Any>): RemoteLoaderSession =
    RemoteScriptMain.export(LoaderSession { session, consumer ->
      evaluate(session).consume(object : Loader.LoadContext {
        override fun getParameters(): Map<String, Any> = parameters

        override fun getDataConsumer(): Loader.DataConsumer = consumer
      })
    })

  // The script is evaluated once, in the first session, which gets the dependency progress.
  @Synchronized
  private fun evaluate(session: LoaderSession): ThrowableConsumer<Loader.LoadContext, Exception> {
    load?.let { return it }
    val engine = ScriptEngineManager().getEngineByExtension(path.toString().substringAfterLast('.'))
                 ?: throw IllegalArgumentException("No script engine for $path")
    // Stays a no-op if the script never calls LOADER, so loads then end with no rows.
    var registered = ThrowableConsumer<Loader.LoadContext, Exception> {}
    val runner = object : DatabaseExtensionScriptRunnerBase() {
      init {
        setDependenciesProgressConsumer { session.send(Event.Progress(it)) }
        initEngine(engine.factory.languageName)
      }

      override fun bind(name: String, what: Any?) = engine.put(name, what)

      override fun eval(text: String): Any? = engine.eval(text)
    }
    runner.bind("LOADER", Loader { registered = it })
    runner.eval(Files.readString(path))
    // Cached only after eval succeeds, so a failing script is evaluated again in the next session.
    return registered.also { load = it }
  }
}

private class LoaderSession(run: (LoaderSession, Loader.DataConsumer) -> Unit) : RemoteLoaderSession {
  // Bounded, so that a load nobody fetches waits instead of filling the memory
  private val events = LinkedBlockingQueue<Event>(16)
  private val rows = ArrayList<Any?>()
  @Volatile
  private var ended = false
  private val worker = thread(isDaemon = true) {
    try {
      run(this, object : Loader.DataConsumer {
        override fun consumeColumns(names: Array<String>, types: Array<Class<*>>) = send(Event.Columns(names, types))

        override fun consume(vararg row: Any?) {
          rows.add(arrayOf(*row))
          // Rows go in batches of 100, and put blocks while 16 events wait, so at most about 1,700
          // rows sit in memory per session.
          if (rows.size == 100) flush()
        }
      })
      // Sends the last partial batch, so 250 rows arrive as 100, 100 and 50.
      flush()
    }
    catch (_: InterruptedException) {
    }
    catch (t: Throwable) {
      try {
        send(Event.Error(portable(t)))
      }
      catch (_: InterruptedException) {
      }
    }
    finally {
      ended = true
    }
  }

  fun send(event: Event) {
    // Pending rows go first so events keep the order in which the script produced them.
    flush()
    events.put(event)
  }

  private fun flush() {
    if (rows.isEmpty()) return
    events.put(Event.Data(ArrayList(rows)))
    rows.clear()
  }

  override fun fetch(limit: Int, timeoutMs: Long): List<Event>? {
    // null means the load ended and all its events were fetched, while an empty list means nothing
    // arrived within the timeout.
    val first = events.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: return if (ended && events.isEmpty()) null else emptyList()
    return arrayListOf(first).also { events.drainTo(it, limit - 1) }
  }

  override fun close() {
    // Wakes a worker blocked in put, which then ends without an error event.
    worker.interrupt()
    events.clear()
    UnicastRemoteObject.unexportObject(this, true)
  }

  // An error that can't cross to the parent goes as its text, with its stack trace.
  private fun portable(t: Throwable): Throwable =
    try {
      // Written to a discarded buffer only to test that the error serializes.
      ObjectOutputStream(ByteArrayOutputStream()).writeObject(t)
      t
    }
    catch (_: Exception) {
      // The replacement keeps the text and stack trace but not the type or cause.
      RuntimeException(t.toString()).also { it.stackTrace = t.stackTrace }
    }
}
