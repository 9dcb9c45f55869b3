// Stand-in for the host IDE
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

class Key<T>(private val name: String) {
  operator fun get(holder: UserDataHolder): T? = holder.getUserData(this)

  operator fun set(holder: UserDataHolder, value: T?) = holder.putUserData(this, value)

  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?

  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

object ClassLoaderUtil {
  // Runs the computation with the class loader as the thread's context class loader
  @JvmStatic
  fun <T, E : Throwable> computeWithClassLoader(classLoader: ClassLoader?, computable: () -> T): T {
    val thread = Thread.currentThread()
    val previous = thread.contextClassLoader
    thread.contextClassLoader = classLoader
    try {
      return computable()
    }
    finally {
      thread.contextClassLoader = previous
    }
  }
}
