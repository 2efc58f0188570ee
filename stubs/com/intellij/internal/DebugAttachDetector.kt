// Stand-in for the host IDE's API: DebugAttachDetector (a JDWP agent among the JVM's arguments).
package com.intellij.internal

import java.lang.management.ManagementFactory

object DebugAttachDetector {
  fun isDebugEnabled() = ManagementFactory.getRuntimeMXBean().inputArguments.any { "jdwp" in it }
}
