// Stand-in for the host IDE
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val text = StringBuilder()

  fun append(s: String): HtmlBuilder = apply { text.append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) }

  fun br(): HtmlBuilder = apply { text.append("<br/>") }

  fun wrapWith(tag: String): HtmlBuilder = apply { text.insert(0, "<$tag>").append("</$tag>") }

  override fun toString() = text.toString()
}

object StringUtil {
  // Keeps the last suffixLength characters and fills the rest of maxLength from the start
  @JvmStatic
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String =
    if (text.length <= maxLength) text else text.take(maxLength - suffixLength - 1) + "\u2026" + text.takeLast(suffixLength)
}
