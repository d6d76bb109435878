package com.google.ai.edge.aicore

import com.google.android.gms.internal.aicore.TextSource

/** Adds the text of [textSource] as a text part to a [Content.Builder]. */
private class TextResourceAppendAction(private val textSource: TextSource) : (Content.Builder) -> Unit {
  /**
   * textSource.getText() is called on each invocation, not when the action is constructed.
   */
  override fun invoke(builder: Content.Builder) {
    builder.addText(textSource.getText())
  }
}
