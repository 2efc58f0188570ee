package org.jetbrains.plugins.notebooks.jupyter.nbformat.metadata

import com.fasterxml.jackson.annotation.JsonProperty
import java.time.format.DateTimeFormatter

data class ExecutionTimeMetadata(@JsonProperty("start_time") val startTime: String, @JsonProperty("end_time") val endTime: String) {
  companion object {
    /**
     * 'Z' is literal text, not a zone offset. Six fraction digits mean sub-microsecond precision
     * is lost on format.
     */
    private const val ISO_8601_BASIC_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"
    val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(ISO_8601_BASIC_DATE_PATTERN)

    const val keyExecutionTimeMeta = "ExecuteTime"
  }
}
