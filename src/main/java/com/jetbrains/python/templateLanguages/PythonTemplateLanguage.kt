package com.jetbrains.python.templateLanguages

import com.intellij.lang.Language

/** A template language embedding Python (brought by the template plug-ins, which subclass it). */
abstract class PythonTemplateLanguage protected constructor(id: String) : Language(id)
