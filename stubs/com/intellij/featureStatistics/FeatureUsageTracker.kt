// Stand-in for the host IDE's API: FeatureUsageTracker (usage is only logged).
package com.intellij.featureStatistics

import com.intellij.openapi.diagnostic.logger

object FeatureUsageTracker {
  fun getInstance() = this

  fun triggerFeatureUsed(featureId: String) = logger<FeatureUsageTracker>().debug("feature used: $featureId")
}
