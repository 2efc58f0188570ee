// Stand-in for the host IDE's API: EditorHighlighter, what colors an editor's text.
package com.intellij.openapi.editor.highlighter

interface EditorHighlighter
