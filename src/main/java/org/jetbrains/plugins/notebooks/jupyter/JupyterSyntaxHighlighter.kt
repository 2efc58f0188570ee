package org.jetbrains.plugins.notebooks.jupyter

/**
 * Highlighting of a notebook's code cells (Python).
 */
class JupyterSyntaxHighlighter
