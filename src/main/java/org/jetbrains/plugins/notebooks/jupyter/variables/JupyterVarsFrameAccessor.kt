package org.jetbrains.plugins.notebooks.jupyter.variables

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyXValueGroup
import com.jetbrains.python.debugger.pydev.ProcessDebugger.GROUP_TYPE
import org.jetbrains.plugins.notebooks.core.impl.file.BackedNotebookVirtualFile
import org.jetbrains.plugins.notebooks.jackson
import org.jetbrains.plugins.notebooks.jupyter.editor.completion.JupyterRuntimeEnvService

/**
 * The notebook's kernel namespace seen as a debugger frame: every request runs a short Python snippet in the kernel
 * that prints the values in pydevd's XML form.
 */
class JupyterVarsFrameAccessor(private val project: Project, private val notebookVirtualFile: BackedNotebookVirtualFile) : PyFrameAccessor {
  private val executor = JupyterVarsFrameExecutor(project, notebookVirtualFile.virtualFile)

  /** The user's variables, read anew on each access. */
  val envState: XValueChildrenList?
    get() = executor.parseFrameVars(executor.executeCommand(command("_jb_print(_jb_user_vars())")), null, this)

  /** SPECIAL holds the values completion looks into (DataFrames and dicts); there are no other groups. */
  fun getSpecialVariables(groupType: GROUP_TYPE): XValueChildrenList {
    if (groupType != GROUP_TYPE.SPECIAL) return XValueChildrenList()
    val result = executor.executeCommand(command("_jb_print(v for v in _jb_user_vars() if type(v[1]).__name__ in ('DataFrame', 'dict'))"))
    return executor.parseFrameVars(result, null, this) ?: XValueChildrenList()
  }

  override fun getProject(): Project = project

  override fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue =
    executor.parseVar(executor.executeCommand(command(
      "_jb_print([(${py(expression)}, (exec if ${if (execute) "True" else "False"} else eval)(${py(expression)}, globals()))], ${if (doTrunc) "True" else "False"})")), this)

  override fun loadVariable(variable: PyDebugValue?): XValueChildrenList? {
    variable ?: return null
    return executor.parseFrameVars(executor.executeCommand(command("_jb_print(_jb_children(_jb_resolve(${py(path(variable))})))")), variable, this)
  }

  /** The frame is the last state the runtime service built, with the SPECIAL group on top. */
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    val service = project.service<JupyterRuntimeEnvService>()
    val values = service.getXValueChildrenList(notebookVirtualFile.virtualFile) ?: return null
    val special = service.getXValueChildrenListInsideGroup(notebookVirtualFile.virtualFile, GROUP_TYPE.SPECIAL) ?: XValueChildrenList()
    return XValueChildrenList().apply {
      addTopGroup(PyXValueGroup("Special Variables", GROUP_TYPE.SPECIAL, special))
      for (i in 0 until values.size()) add(values.getName(i), values.getValue(i))
    }
  }

  override fun getArrayItems(pyDebugValue: PyDebugValue?, startRow: Int, startCol: Int, rows: Int, cols: Int, format: String?): ArrayChunk {
    val name = pyDebugValue?.name.orEmpty()
    val result = executor.executeCommand(command(
      "print(__import__('_pydevd_bundle.pydevd_vars').pydevd_vars.table_like_struct_to_xml(_jb_resolve(${py(pyDebugValue?.let(::path) ?: "")}), " +
      "${py(name)}, $startRow, $startCol, $rows, $cols, ${py(format ?: "%")}))"))
    return executor.parseArrayChunk(result, name, this)
  }

  companion object {
    // A Python string literal (JSON's escapes are Python's too).
    private fun py(s: String): String = jackson.writeValueAsString(s)

    // The names from the top-level variable down to this one.
    private fun path(value: PyDebugValue): String =
      generateSequence(value) { it.parent }.map { it.name }.toList().asReversed().joinToString("\t")

    private fun command(action: String): String = PRELUDE + action + "\ndel _jb_print, _jb_user_vars, _jb_children, _jb_resolve\n"

    // The helpers live in the kernel's namespace only while a command runs; names starting with '_' are not listed.
    // A DataFrame's children are its columns, a dict's its entries; other values' children are what pydevd's resolvers give.
    private val PRELUDE = """
    |def _jb_print(pairs, trunc=True):
    |    from urllib.parse import quote
    |    from _pydevd_bundle.pydevd_xml import get_variable_details, make_valid_xml_value as x
    |    out = ''
    |    for name, v in pairs:
    |        type_name, qualifier, _, resolver, value = get_variable_details(v, to_string=str)
    |        if trunc and len(value) > 1000:
    |            value = value[:1000] + '...'
    |        shape = getattr(v, 'shape', None)
    |        out += '<var name="%s" type="%s" qualifier="%s" value="%s"%s%s />' % (
    |            x(quote(str(name), '/>_= ')), x(type_name), x(qualifier), x(quote(value, '/>_= ')),
    |            ' isContainer="True"' if resolver is not None else '', ' shape="%s"' % x(str(shape)) if shape is not None else '')
    |    print('<xml>%s</xml>' % out)
    |def _jb_user_vars():
    |    hidden = get_ipython().user_ns_hidden
    |    return sorted((k, v) for k, v in globals().items() if not k.startswith('_') and k not in hidden)
    |def _jb_children(v):
    |    if type(v).__name__ == 'DataFrame':
    |        return [(str(c), v[c]) for c in v.columns]
    |    if isinstance(v, dict):
    |        return [(str(k), c) for k, c in v.items()]
    |    return __import__('_pydevd_bundle.pydevd_xml').pydevd_xml.get_type(v)[2].get_dictionary(v).items()
    |def _jb_resolve(path):
    |    names = path.split('\t')
    |    v = globals()[names[0]]
    |    for name in names[1:]:
    |        v = dict((str(k), c) for k, c in _jb_children(v))[name]
    |    return v
    |""".trimMargin()
  }
}
