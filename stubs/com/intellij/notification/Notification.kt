// Stand-in for the host IDE
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class Notification(val groupId: String, val title: String, val content: String) {
  val actions = mutableListOf<NotificationAction>()
  var isExpired = false
    private set

  fun addAction(action: NotificationAction): Notification = apply { actions.add(action) }

  /**
   * This stub only adds the notification to the project's list, whereas the platform posts it on
   * Notifications.Bus.
   */
  fun notify(project: Project) {
    project.notifications.add(this)
  }

  fun expire() {
    isExpired = true
  }
}

abstract class NotificationAction(val text: String) {
  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)
}
