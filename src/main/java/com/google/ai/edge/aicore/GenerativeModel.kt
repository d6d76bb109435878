package com.google.ai.edge.aicore

import com.google.android.gms.internal.aicore.LlmService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * The on-device model that the AICore system service runs. Creating it binds to the service;
 * [close] lets the connection go, which fails the requests still pending.
 */
class GenerativeModel(val generationConfig: GenerationConfig) {
  private val service = LlmService(generationConfig.context)

  /**
   * The answer arrives as one candidate whose content holds a single [TextPart]; every failure
   * becomes a [GenerativeAIException] through [GenerativeAIException.from]. Both steps run on the
   * config's callback executor.
   */
  internal fun generateContent(prompt: Content): ListenableFuture<GenerateContentResponse> {
    val executor = generationConfig.callbackExecutor
    val response =
      Futures.transform(
        service.generateText(prompt, generationConfig),
        { text: String ->
          val content = Content.builder().apply { role = Content.Role.MODEL }.addText(text).build()
          GenerateContentResponse(listOf(Candidate(content)))
        },
        executor,
      )
    return Futures.catching(
      response,
      Exception::class.java,
      { e: Exception -> throw GenerativeAIException.from(e) },
      executor,
    )
  }

  fun close() {
    service.close()
  }
}
