// Stand-in for the host IDE's API: SimpleToolWindowPanel, a panel for a tool window's content (toolbar on top when vertical).
package com.intellij.openapi.ui

import java.awt.BorderLayout
import javax.swing.JPanel

open class SimpleToolWindowPanel(val isVertical: Boolean) : JPanel(BorderLayout())
