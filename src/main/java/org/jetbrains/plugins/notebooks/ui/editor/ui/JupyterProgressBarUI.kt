package org.jetbrains.plugins.notebooks.ui.editor.ui

import javax.swing.plaf.basic.BasicProgressBarUI

/**
 * The thin bar under a running cell; it keeps the swing look whatever the look and feel.
 */
class JupyterProgressBarUI : BasicProgressBarUI()
