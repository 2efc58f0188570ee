/*
 * A provider's failure to read table data; DSTableDataManager may fall back to the output text on
 * it.
 */
package org.jetbrains.plugins.notebooks.tables

class DSTableDataException(message: String, cause: Throwable? = null) : Exception(message, cause)
