// Stand-in for the host IDE
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

annotation class Service

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
