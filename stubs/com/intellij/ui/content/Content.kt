// Stand-in for the host IDE's API: Content, a tab of a tool window, and ContentFactory.
package com.intellij.ui.content

import javax.swing.JComponent

interface Content {
  val component: JComponent
  val displayName: String?
}

object ContentFactory {
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content = ContentImpl(component, displayName)

  private class ContentImpl(override val component: JComponent, override val displayName: String?) : Content

  @JvmStatic
  fun getInstance(): ContentFactory = this
}
