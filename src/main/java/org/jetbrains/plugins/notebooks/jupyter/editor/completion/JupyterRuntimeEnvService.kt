/*
 * Keeps a per-session cache of a Jupyter notebook's runtime variables, read through a
 * JupyterVarsFrameAccessor, along with lazily fetched variable groups and an attached variables
 * view. When a cell finishes, CellExecutionListener has the service rebuild that session's state
 * on a pooled thread, store it and publish pythonEnvironmentUpdated; refreshEnv rebuilds it on the
 * caller's thread instead. Each lookup first resolves the notebook file to its session and returns
 * null if there is no session or no cached state. Pandas completion walks the attached view's
 * tree, blocking while children load on the EDT, and entries are dropped when a session is deleted
 * or the service disposed.
 */
package org.jetbrains.plugins.notebooks.jupyter.editor.completion

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTreeListener
import com.intellij.xdebugger.impl.ui.tree.nodes.XDebuggerTreeNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueGroupNodeImpl
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.console.completion.PandasDataFrameCandidate
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyXValueGroup
import com.jetbrains.python.debugger.pydev.ProcessDebugger.GROUP_TYPE
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import javax.swing.tree.TreeNode
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterCellExecutionListener
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterRuntimeService
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.core.JupyterNotebookSession
import org.jetbrains.plugins.notebooks.jupyter.jupyterConsole.JupyterConsoleService
import org.jetbrains.plugins.notebooks.jupyter.variables.JupyterVarsFrameAccessor
import org.jetbrains.plugins.notebooks.jupyter.variables.common.JupyterVarsToolWindowManager

class JupyterRuntimeEnvService(private val project: Project) : Disposable {
  /**
   * Entries are replaced with new EnvState copies rather than mutated, and changed through compute
   * or computeIfPresent so that updates to one session's entry are atomic.
   */
  private val environments: ConcurrentHashMap<JupyterNotebookSession, EnvState> = ConcurrentHashMap()

  init {
    val jupyterVarsToolWindowManager = project.getService(JupyterVarsToolWindowManager::class.java)

    // The connection is bound to this service, so the tool window manager stops receiving events,
    // including the pythonEnvironmentUpdated sent by createState, once the service is disposed.
    project.messageBus.connect(this).subscribe(JupyterRuntimeProcessListener.TOPIC, jupyterVarsToolWindowManager)
  }

  fun getXValueChildrenList(notebookVirtualFile: VirtualFile): XValueChildrenList? {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return null
    return environments[session]?.values
  }

  fun getXValueChildrenListInsideGroup(notebookVirtualFile: VirtualFile, groupType: GROUP_TYPE): XValueChildrenList? {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return null
    // With no entry for the session nothing is fetched and null comes back; a group missing from
    // the cache is fetched inside the lambda, so other updates to that session wait. SPECIAL is
    // stored when the state is built, so asking for it returns the cached list.
    val computed = environments.computeIfPresent(session) {_, envState ->
      if (envState.map[groupType] != null) {
        return@computeIfPresent envState
      }

      val map = envState.frameAccessor.getSpecialVariables(groupType)
      return@computeIfPresent envState.copy(map = envState.map + mapOf(groupType to map))
    }

    return computed?.map?.get(groupType)
  }

  /**
   * Only value nodes with an exactly equal name match; if names repeat, the first one wins.
   */
  private fun extractChildByName(childrenNodes: MutableList<out TreeNode>, name: String): XValueNodeImpl? = childrenNodes.firstOrNull {
    it is XValueNodeImpl && it.name == name
  } as? XValueNodeImpl

  // Starts loading the node's children on the EDT and blocks until the tree reports them loaded
  private fun XValueContainerNode<*>.computeChildrenIfNeeded() {
    // Leaves, and nodes that already have children, return at once without touching the tree.
    if (!isLeaf && loadedChildren.isEmpty()) {
      val futureChildrenReady = CompletableFuture<Boolean>()

      val listener = object : XDebuggerTreeListener {
        override fun childrenLoaded(node: XDebuggerTreeNode, children: MutableList<out XValueContainerNode<*>?>, last: Boolean) {
          if (node == this@computeChildrenIfNeeded) {
            futureChildrenReady.complete(true)
          }
        }
      }

      // The listener goes in before the computation is queued, so the childrenLoaded event for
      // this node cannot be missed.
      tree.addTreeListener(listener)
      invokeLater {
        this@computeChildrenIfNeeded.startComputingChildren()
      }

      // The second check skips waiting if children arrived in the meantime; the get has no timeout
      // and the work runs via invokeLater, so this must not be called on the EDT.
      if (loadedChildren.isEmpty()) {
        futureChildrenReady.get()
      }

      tree.removeTreeListener(listener)
    }
  }

  private fun loadChildrenByListOfCall(valueNode: XValueNodeImpl, candidate: PandasDataFrameCandidate): XValueNodeImpl? {
    var currentNode: XValueNodeImpl = valueNode
    // Each name descends one level: for psiName "df" and columnsBefore ["a", "b"] the path is df,
    // then a, then b, loading children before each step; a missing name ends with null.
    for (call in candidate.columnsBefore) {
      currentNode.computeChildrenIfNeeded()

      currentNode = extractChildByName(currentNode.children, call) ?: return null
    }

    // The last node's children are loaded too, so the caller can read them straight away.
    currentNode.computeChildrenIfNeeded()

    return currentNode
  }

  fun getSpecialValues(notebookVirtualFile: VirtualFile, candidate: PandasDataFrameCandidate): XValueNodeImpl? {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return null
    val currentNode = getNodeSpecialFrame(session) ?: return null

    // loadedChildren is enough here because getNodeSpecialFrame has already loaded the group's
    // children.
    val firstCall = extractChildByName(currentNode.loadedChildren, candidate.psiName)
    if (firstCall != null) {
      return loadChildrenByListOfCall(firstCall, candidate)
    }

    return null
  }

  fun getFrameAccessor(notebookVirtualFile: VirtualFile): JupyterVarsFrameAccessor? {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return null
    return environments[session]?.frameAccessor
  }

  fun createVariableView(notebookVirtualFile: VirtualFile, stackFrame: PyStackFrame): XStandaloneVariablesView? {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return null
    val variable = XStandaloneVariablesView(project, PyDebuggerEditorsProvider(), stackFrame)
    // The view is stored only if the session already has state; otherwise it is returned but not
    // remembered.
    setVariableView(session, variable)
    return variable
  }

  class CellExecutionListener(private val project: Project) : JupyterCellExecutionListener {
    override fun executionFinished(notebookVirtualFile: BackedNotebookVirtualFile) {
      val service = project.service<JupyterRuntimeEnvService>()
      // A console-backed file is mapped to its real notebook file, so it shares that notebook's
      // session and state.
      val realNotebookVirtualFile = service.getRealVirtualFile(notebookVirtualFile)

      service.createState(realNotebookVirtualFile)
    }
  }

  fun updateVariableView(notebookVirtualFile: VirtualFile, variablesView: XStandaloneVariablesView) {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile) ?: return
    setVariableView(session, variablesView)
  }

  private fun setVariableView(session: JupyterNotebookSession, variablesView: XStandaloneVariablesView) {
    environments.computeIfPresent(session) { _: JupyterNotebookSession, envState: EnvState ->
      envState.copy(tree = variablesView)
    }
  }

  private fun createState(notebookVirtualFile: BackedNotebookVirtualFile) {
    ApplicationManager.getApplication().executeOnPooledThread {
      val frameAccessor = JupyterVarsFrameAccessor(project, notebookVirtualFile)
      // The accessor is built before the disposal check, so a project disposed while it was being
      // built stops here.
      if (project.isDisposed) return@executeOnPooledThread

      val value = frameAccessor.envState
      val specialValues = frameAccessor.getSpecialVariables(GROUP_TYPE.SPECIAL)
      // If the session has gone by the time the values are read, they are discarded and nothing is
      // published.
      val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile.virtualFile) ?: return@executeOnPooledThread
      // Any previous entry is overwritten, which drops an attached view and every cached group
      // except SPECIAL.
      environments[session] = EnvState(frameAccessor, value, null, mutableMapOf(GROUP_TYPE.SPECIAL to specialValues))

      project.messageBus.syncPublisher(JupyterRuntimeProcessListener.TOPIC)
        .pythonEnvironmentUpdated(notebookVirtualFile.virtualFile, value)
    }
  }

  private fun getNodeSpecialFrame(session: JupyterNotebookSession): XValueGroupNodeImpl? {
    // Stays null until createVariableView or updateVariableView has attached a view.
    val tree = environments[session]?.tree ?: return null

    val root = tree.tree?.root ?: return null
    val item = root.children?.firstNotNullOfOrNull {
      if (it !is XValueGroupNodeImpl) return@firstNotNullOfOrNull null
      // Each group node is cast to PyXValueGroup, and the first one whose type is SPECIAL is used.
      val pyXValueGroup = it.valueContainer as PyXValueGroup
      if (pyXValueGroup.groupType != GROUP_TYPE.SPECIAL) return@firstNotNullOfOrNull null

      it
    } ?: return null

    item.computeChildrenIfNeeded()
    return item
  }

  class EnvSessionListener : JupyterRuntimeService.Listener {
    override fun sessionCreated(session: JupyterNotebookSession) {

    }

    override fun sessionDeleted(session: JupyterNotebookSession) {
      val service = session.project.service<JupyterRuntimeEnvService>()
      // Once removed, the state is rebuilt only by a later cell execution or refreshEnv.
      service.environments.remove(session)
    }
  }

  fun refreshEnv(notebookVirtualFile: BackedNotebookVirtualFile) {
    val session = JupyterRuntimeService.getInstance(project).getSession(notebookVirtualFile.virtualFile) ?: return
    // Unlike createState, this reuses the existing accessor, runs the reads inside the map update
    // on the caller's thread, and publishes no event.
    environments.compute(session) { _, envState: EnvState? ->
      val frameAccessor = envState?.frameAccessor ?: JupyterVarsFrameAccessor(project, notebookVirtualFile)

      val value = frameAccessor.envState
      val specialValues = frameAccessor.getSpecialVariables(GROUP_TYPE.SPECIAL)
      return@compute EnvState(frameAccessor, value, null, mutableMapOf(GROUP_TYPE.SPECIAL to specialValues))
    }
  }

  private fun getRealVirtualFile(virtualFile: BackedNotebookVirtualFile): BackedNotebookVirtualFile {
    // Files with no console mapping are returned as they are.
    return service<JupyterConsoleService>().realVirtualFiles[virtualFile] ?: virtualFile
  }

  override fun dispose() {
    environments.clear()
  }
}
