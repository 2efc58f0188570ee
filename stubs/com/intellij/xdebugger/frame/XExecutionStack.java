// Stand-in for the host IDE's API: a thread's stack.
package com.intellij.xdebugger.frame;

public abstract class XExecutionStack {
  protected XExecutionStack(String displayName) {
  }

  public abstract XStackFrame getTopFrame();
}
