// Stand-in for the host IDE
package com.intellij.concurrency

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// The terminal host does not carry coroutine contexts over to plain threads.
fun currentThreadContext(): CoroutineContext = EmptyCoroutineContext
