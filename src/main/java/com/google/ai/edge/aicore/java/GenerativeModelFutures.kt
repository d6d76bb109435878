/*
 * Wraps a GenerativeModel so Java code can reach its internal generateContent. The wrapper holds
 * no state of its own and adds no threading.
 */
package com.google.ai.edge.aicore.java

import com.google.ai.edge.aicore.Content
import com.google.ai.edge.aicore.GenerateContentResponse
import com.google.ai.edge.aicore.GenerativeModel
import com.google.common.util.concurrent.ListenableFuture

/** Java callers' view of a [GenerativeModel]: each request returns a [ListenableFuture]. */
class GenerativeModelFutures private constructor(private val model: GenerativeModel) {

  fun generateContent(prompt: Content): ListenableFuture<GenerateContentResponse> =
    model.generateContent(prompt)

  companion object {
    // JvmStatic lets Java call GenerativeModelFutures.from directly. The constructor is private,
    // so this is the only way to build one.
    @JvmStatic fun from(model: GenerativeModel) = GenerativeModelFutures(model)
  }
}
