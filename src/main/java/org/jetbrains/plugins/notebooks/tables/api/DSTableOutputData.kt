package org.jetbrains.plugins.notebooks.tables.api

import org.jetbrains.plugins.notebooks.tables.py.DSTableDataType

/**
 * A table output: [varName] is the expression that gives the value in the runtime (null when there is none), [data]
 * the output text as shown (pandas' HTML for a DataFrame, its text for a Series).
 */
class DSTableOutputData(val varName: String?, val editorTabName: String, val data: String, val dataType: DSTableDataType)
