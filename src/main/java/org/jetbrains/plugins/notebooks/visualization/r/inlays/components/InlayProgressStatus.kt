package org.jetbrains.plugins.notebooks.visualization.r.inlays.components

import java.time.LocalDateTime

enum class ProgressStatus { RUNNING, STOPPED_OK, STOPPED_ERROR }

data class InlayProgressStatus(
  val progress: ProgressStatus,
  val statusText: String = "",
  val statusDateTimeStamp: StatusDateTimeStamp? = null,
)

/**
 * Made when a status begins at [statusEndDateTime], the end of the status that began at
 * [statusStartDateTime]. So [previousStatusDateTime] is when the previous status began and
 * [statusStartDateTime] when this one began: for a stopped cell, its run's start and end.
 */
class StatusDateTimeStamp(statusStartDateTime: LocalDateTime?, statusEndDateTime: LocalDateTime) {
  val previousStatusDateTime: LocalDateTime? = statusStartDateTime
  val statusStartDateTime: LocalDateTime = statusEndDateTime
}
