// Stand-in for the host IDE's API: the state of a suspended program.
package com.intellij.xdebugger.frame;

public abstract class XSuspendContext {
  public XExecutionStack getActiveExecutionStack() {
    return null;
  }
}
