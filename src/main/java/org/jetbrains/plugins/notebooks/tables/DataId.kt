package org.jetbrains.plugins.notebooks.tables

/** Identifies one registered table; compared by identity. */
class DataId
