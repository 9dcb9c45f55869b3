// Stand-in for the host IDE: a plain replacement with the members this plug-in calls.
package com.intellij.openapi.progress

open class ProcessCanceledException : RuntimeException()
