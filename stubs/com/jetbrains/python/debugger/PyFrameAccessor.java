// Stand-in for the host IDE's API: (Python support) reads and changes a running Python program's values.
package com.jetbrains.python.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.jetbrains.python.debugger.pydev.TableCommandType;

public interface PyFrameAccessor {
  Project getProject();

  PyDebugValue evaluate(String expression, boolean execute, boolean doTrunc) throws Exception;

  XValueChildrenList loadFrame(XStackFrame frame) throws Exception;

  XValueChildrenList loadVariable(PyDebugValue variable) throws Exception;

  ArrayChunk getArrayItems(PyDebugValue variable, int rowOffset, int colOffset, int rows, int cols, String format) throws Exception;

  default void changeVariable(PyDebugValue variable, String expression) throws Exception { }

  default XSourcePosition getSourcePositionForName(String name, String parentType) { return null; }

  default XSourcePosition getSourcePositionForType(String type) { return null; }

  default String execTableCommand(String command, TableCommandType commandType) throws Exception { return null; }

  default Object getReferrersLoader() { return null; }

  // A value whose full text is loaded later and handed to the callback.
  record PyAsyncValue<T>(PyDebugValue debugValue, PyDebugCallback<T> callback) { }
}
