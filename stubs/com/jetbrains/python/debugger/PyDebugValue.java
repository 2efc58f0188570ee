// Stand-in for the host IDE's API: (Python support) a Python value as the debugger shows it.
package com.jetbrains.python.debugger;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.xdebugger.frame.*;

public class PyDebugValue extends XValue {
  private final String myName, myType, myTypeQualifier, myValue;
  private final boolean myContainer, myErrorOnEval;
  private PyDebugValue myParent;
  private PyFrameAccessor myFrameAccessor;

  public PyDebugValue(String name, String type, String typeQualifier, String value, boolean container, boolean errorOnEval,
                      PyDebugValue parent, PyFrameAccessor frameAccessor) {
    myName = name;
    myType = type;
    myTypeQualifier = typeQualifier;
    myValue = value;
    myContainer = container;
    myErrorOnEval = errorOnEval;
    myParent = parent;
    myFrameAccessor = frameAccessor;
  }

  public String getName() { return myName; }

  public String getVisibleName() { return myName; }

  public String getType() { return myType; }

  public String getTypeQualifier() { return myTypeQualifier; }

  public String getValue() { return myValue; }

  public boolean isContainer() { return myContainer; }

  public boolean isErrorOnEval() { return myErrorOnEval; }

  public PyDebugValue getParent() { return myParent; }

  public void setParent(PyDebugValue parent) { myParent = parent; }

  public void setFrameAccessor(PyFrameAccessor frameAccessor) { myFrameAccessor = frameAccessor; }

  @Override
  public void computePresentation(XValueNode node) {
    // No icon is set here, unlike the IDE's value, which picks one by type.
    node.setPresentation(null, myType, myValue, myContainer);
  }

  // The children are loaded from the program off the calling thread; a failed load shows none.
  @Override
  public void computeChildren(XCompositeNode node) {
    if (!myContainer) {
      super.computeChildren(node);
      return;
    }
    // On failure the node gets no error message, unlike the IDE's value, which sets one.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      XValueChildrenList children = null;
      try {
        children = myFrameAccessor.loadVariable(this);
      }
      catch (Exception e) {
        Logger.getInstance(PyDebugValue.class).warn("Failed to load the children of " + myName, e);
      }
      node.addChildren(children == null ? XValueChildrenList.EMPTY : children, true);
    });
  }
}
