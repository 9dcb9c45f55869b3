// Stand-in for the host IDE
package com.intellij.openapi.diagnostic

/**
 * Writes only to standard error, unlike IntelliJ's logger, which writes the IDE log.
 */
class Logger(private val category: String) {
  fun warn(t: Throwable) = warn(t.toString(), t)

  fun warn(message: String, t: Throwable? = null) = System.err.println("WARN [$category] $message" + (t?.let { ": $it" } ?: ""))
}

inline fun <reified T : Any> logger(): Logger = Logger(T::class.java.name)
