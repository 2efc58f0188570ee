// Stand-in for the host IDE's API: Module and ModuleManager (the project folder is the one module, named after it).
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

interface Module {
  val name: String
  val project: Project
}

class ModuleManager private constructor(project: Project) {
  val modules = arrayOf<Module>(object : Module {
    override val name = project.name
    override val project = project
  })

  companion object {
    private val KEY = Key.create<ModuleManager>("ModuleManager")

    fun getInstance(project: Project) = synchronized(KEY) {
      project.getUserData(KEY) ?: ModuleManager(project).also { project.putUserData(KEY, it) }
    }
  }
}
