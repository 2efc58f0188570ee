// Stand-in for the host IDE's API: (Python support) a pandas DataFrame value that also carries its column names.
package com.jetbrains.python.debugger.values

import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor

class DataFrameDebugValue(name: String, type: String?, typeQualifier: String?, value: String?, container: Boolean, errorOnEval: Boolean,
                          parent: PyDebugValue?, frameAccessor: PyFrameAccessor?) :
  PyDebugValue(name, type, typeQualifier, value, container, errorOnEval, parent, frameAccessor) {
  // Null until set.
  @Volatile var columns: List<String>? = null
    private set

  fun setColumns(information: InformationColumns) {
    columns = information.columns
  }

  // The JSON that commandExtractPandasColumns prints.
  class InformationColumns(val columns: List<String>)

  companion object {
    // Python giving {"columns": [...]} for the DataFrame named by reference: printed, or as the expression's value.
    @JvmStatic
    fun commandExtractPandasColumns(reference: String, asExpression: Boolean): String {
      val json = "__import__('json').dumps({'columns': [str(c) for c in ($reference).columns]})"
      return if (asExpression) json else "print($json)"
    }
  }
}
