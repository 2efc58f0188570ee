// Stand-in for the host IDE's API: AnAction, AnActionEvent, Presentation, DataContext, DataKey(s), ActionManager.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

abstract class AnAction {
  val templatePresentation = Presentation()

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation) {
  val project: Project?
    get() = getData(CommonDataKeys.PROJECT)

  fun <T> getData(key: DataKey<T>) = dataContext.getData(key)
}

/**
 * This stub's Presentation holds only the enabled flag and the text, so clone copies just these
 * two; the IDE's Presentation also holds visibility, a description and an icon.
 */
class Presentation {
  var isEnabled = true
  var text: String? = null

  fun clone() = Presentation().also { it.isEnabled = isEnabled; it.text = text }
}

enum class ActionUpdateThread { BGT, EDT }

fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>) = getData(key.name) as T?
}

class DataKey<T>(val name: String)

object CommonDataKeys {
  val PROJECT = DataKey<Project>("project")
  val EDITOR = DataKey<Editor>("editor")
  val CARET = DataKey<Caret>("caret")
  val VIRTUAL_FILE = DataKey<VirtualFile>("virtualFile")
  val PSI_FILE = DataKey<PsiFile>("psi.File")
}

object PlatformDataKeys {
  val PROJECT = CommonDataKeys.PROJECT
}

// Actions by id from the descriptor, created once.
object ActionManager {
  private val actions = HashMap<String, AnAction>()

  fun getInstance() = this

  fun getAction(id: String): AnAction? = synchronized(actions) {
    actions[id] ?: PluginDescriptor.actions[id]?.let { PluginDescriptor.instantiate<AnAction>(it, null).also { a -> actions[id] = a } }
  }
}
