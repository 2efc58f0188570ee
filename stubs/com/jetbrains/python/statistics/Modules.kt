// Stand-in for the host IDE's API: (Python support) the project's modules.
package com.jetbrains.python.statistics

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

fun getModules(project: Project): List<Module> = ModuleManager.getInstance(project).modules.toList()
