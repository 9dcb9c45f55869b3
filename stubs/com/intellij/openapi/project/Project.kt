// Stand-in for the host IDE
package com.intellij.openapi.project

import com.intellij.notification.Notification
import com.intellij.openapi.util.UserDataHolderBase

class Project : UserDataHolderBase() {
  // What the host would show in its notification balloons
  val notifications = mutableListOf<Notification>()
}
