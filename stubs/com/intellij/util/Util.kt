// Stand-in for the host IDE
package com.intellij.util

fun interface Function<P, R> {
  fun `fun`(param: P): R
}

fun interface TripleFunction<A, B, C, R> {
  fun `fun`(a: A, b: B, c: C): R
}

fun interface ThrowableConsumer<T, E : Throwable> {
  /**
   * Java callers see consume as throwing Exception, whatever E is, while the IntelliJ Platform's
   * ThrowableConsumer declares it to throw E.
   */
  @Throws(Exception::class)
  fun consume(t: T)
}

object ExceptionUtil {
  @JvmStatic
  fun rethrow(t: Throwable): Nothing = throw t
}
