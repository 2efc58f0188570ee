// Stand-in for the host IDE's API: the data grid's settings.
package com.intellij.database.datagrid

object GridHelperImpl {
  @JvmStatic fun getDefaultNotebookPageSize() = 10
}
