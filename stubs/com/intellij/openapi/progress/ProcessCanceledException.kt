// Stand-in for the host IDE
package com.intellij.openapi.progress

open class ProcessCanceledException : RuntimeException()
