// Stand-in for the host IDE's API: EditorWindow, a tab group of the editor area (the stand-in has one implicit area).
package com.intellij.openapi.fileEditor.impl

class EditorWindow private constructor()
