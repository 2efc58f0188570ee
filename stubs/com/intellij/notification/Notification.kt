// Stand-in for the host IDE's API: Notification (printed to stdout instead of a balloon; its actions are not shown).
package com.intellij.notification

import com.intellij.openapi.project.Project

class Notification(groupId: String, private val title: String, private val content: String, private val type: NotificationType) {
  fun addAction(action: NotificationAction) = this

  fun notify(project: Project?) = println("[notification] $type $title: $content")
}

enum class NotificationType { INFORMATION, WARNING, ERROR }

class NotificationAction private constructor() {
  companion object {
    fun createSimpleExpiring(text: String, action: Runnable) = NotificationAction()
  }
}
