package com.intellij.grid.scripting.rt

import java.io.Closeable
import java.io.Serializable
import java.rmi.Remote
import java.rmi.RemoteException

interface RemoteScriptService : Remote {
  @Throws(RemoteException::class)
  fun ping()

  @Throws(RemoteException::class)
  fun createLoaderScript(path: String): RemoteLoaderScript
}

interface RemoteLoaderScript : Remote {
  @Throws(RemoteException::class)
  fun startLoading(parameters: Map<String, Any>): RemoteLoaderSession
}

interface RemoteLoaderSession : Remote, Closeable {
  /**
   * Up to limit events, waiting at most timeoutMs for the first: an empty list while the load goes
   * on, null once it has ended and all was fetched.
   */
  @Throws(RemoteException::class)
  fun fetch(limit: Int, timeoutMs: Long): List<Event>?

  // Declared here again, since RMI calls only methods that a Remote interface declares
  @Throws(RemoteException::class)
  override fun close()

  sealed class Event : Serializable {
    class Columns(val names: Array<String>, val types: Array<Class<*>>) : Event()

    class Data(val data: List<Any?>) : Event()

    class Progress(val message: String) : Event()

    class Error(val throwable: Throwable) : Event()
  }
}
