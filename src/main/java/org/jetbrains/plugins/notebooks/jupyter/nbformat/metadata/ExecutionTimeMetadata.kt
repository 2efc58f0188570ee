/*
 * Converts a cell's execution start and end times between a pair of `LocalDateTime` values and a
 * JSON node holding `start_time` and `end_time` strings. Writing and reading both use the same
 * formatter, so any node this code writes can be parsed back. Parsing returns null and logs an
 * error for bad JSON or badly formatted dates.
 */
package org.jetbrains.plugins.notebooks.jupyter.nbformat.metadata

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.openapi.diagnostic.Logger
import java.text.MessageFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import org.jetbrains.plugins.notebooks.jackson

data class ExecutionTimeMetadata(@JsonProperty("start_time") val startTime: String, @JsonProperty("end_time") val endTime: String) {
  companion object {
    /**
     * The trailing Z is a quoted literal, so no time zone conversion takes place, e.g.
     * 03:04:05.000006 is written and read back unchanged.
     */
    private const val ISO_8601_BASIC_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"
    val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(ISO_8601_BASIC_DATE_PATTERN)

    const val keyExecutionTimeMeta = "ExecuteTime"
  }
}

private val LOG = Logger.getInstance(ExecutionTimeMetadata::class.java)
private const val ERROR_PARSE_MSG = "Error while parsing local date from metadata {0}. {1}"

internal fun createExecutionMetadata(startedExecution: LocalDateTime, endedExecution: LocalDateTime): JsonNode {
  val startTimeString = startedExecution.format(ExecutionTimeMetadata.dateFormatter)
  val endTimeString = endedExecution.format(ExecutionTimeMetadata.dateFormatter)
  val executionTime = ExecutionTimeMetadata(startTimeString, endTimeString)
  return jackson.valueToTree(executionTime)
}

internal fun parseExecutionMetadata(node: JsonNode): Pair<LocalDateTime, LocalDateTime>? {
  return try {
    val executionTime = jackson.treeToValue(node, ExecutionTimeMetadata::class.java)
    val startedExecution = LocalDateTime.parse(executionTime.startTime, ExecutionTimeMetadata.dateFormatter)
    val endedExecution = LocalDateTime.parse(executionTime.endTime, ExecutionTimeMetadata.dateFormatter)
    startedExecution to endedExecution
  }
  catch (ex: Exception) {
    // Only these three exception types count as a parse failure; any other exception is rethrown
    // to the caller.
    when (ex) {
      is DateTimeParseException,
      is JsonProcessingException,
      is IllegalArgumentException -> {
        // The log entry includes the whole node and the exception message.
        LOG.error(MessageFormat.format(ERROR_PARSE_MSG, node.toString(), ex.message))
        null
      }
      else -> throw ex
    }
  }
}
