// Stand-in for the host IDE's API: completion items (LookupElement, LookupElementBuilder).
package com.intellij.codeInsight.lookup

/**
 * Items keep only a lookup string and type text, unlike the platform's builder.
 */
abstract class LookupElement {
  abstract val lookupString: String

  override fun toString(): String = lookupString
}

class LookupElementBuilder private constructor(override val lookupString: String, val typeText: String?) : LookupElement() {
  fun withTypeText(typeText: String?): LookupElementBuilder = LookupElementBuilder(lookupString, typeText)

  override fun toString(): String = if (typeText == null) lookupString else "$lookupString ($typeText)"

  companion object {
    @JvmStatic
    fun create(lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, null)
  }
}
