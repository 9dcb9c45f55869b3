// Stand-in for the host IDE
package com.intellij.database.connection.throwable.info

class SimpleErrorInfo(val message: String, val throwable: Throwable) {
  companion object {
    @JvmStatic
    fun create(t: Throwable): SimpleErrorInfo = SimpleErrorInfo(t.message ?: t.toString(), t)
  }
}
