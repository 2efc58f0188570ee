package org.jetbrains.plugins.notebooks.tables.py

/** What a table output holds; picks the provider that reads it. */
enum class DSTableDataType { DATA_FRAME, SERIES }
