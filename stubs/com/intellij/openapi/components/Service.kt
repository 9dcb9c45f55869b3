// Stand-in for the host IDE: a plain replacement with the members this plug-in calls.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

annotation class Service

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
