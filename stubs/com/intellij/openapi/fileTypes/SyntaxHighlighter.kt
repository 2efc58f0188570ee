// Stand-in for the host IDE's API: SyntaxHighlighter, the token colors of a language.
package com.intellij.openapi.fileTypes

interface SyntaxHighlighter
