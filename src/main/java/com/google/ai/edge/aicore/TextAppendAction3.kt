package com.google.ai.edge.aicore

/** Adds [text] as a text part to a [Content.Builder]. */
private class TextAppendAction3(private val text: String) : (Content.Builder) -> Unit {
  /**
   * Each invocation appends another part, so applying it twice adds the text twice.
   */
  override fun invoke(builder: Content.Builder) {
    builder.addText(text)
  }
}
