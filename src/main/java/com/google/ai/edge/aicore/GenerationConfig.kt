package com.google.ai.edge.aicore

import android.content.Context
import com.google.android.gms.internal.aicore.AiCoreExecutors
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Configuration to control the GenerativeModel behavior.
 *
 * @property context The context passed to the builder.
 * @property workerExecutor The [ExecutorService] to be used for background worker tasks.
 * @property callbackExecutor The [Executor] used to execute the asynchronous callbacks.
 * @property temperature Controls the randomness of the model's responses. Higher values increase
 *   creativity but may also yield more inaccurate results.
 * @property topK Filters the model's token selection to the top *K* most probable tokens at each
 *   step. A higher value increases diversity, while a lower value makes the model more focused.
 * @property candidateCount Specifies the number of response variations to generate.
 * @property maxOutputTokens The maximum number of tokens to be included in a candidate's response.
 */
class GenerationConfig
/**
 * Private, so every instance passes through Builder.build and its context check.
 */
private constructor(
  val context: Context,
  val workerExecutor: ExecutorService,
  val callbackExecutor: Executor,
  val temperature: Float?,
  val topK: Int?,
  val candidateCount: Int?,
  val maxOutputTokens: Int?,
) {

  /** Builder for [GenerationConfig]. */
  class Builder {
    var context: Context? = null
    /**
     * Each Builder instance creates its own cached thread pool when it is constructed.
     */
    var workerExecutor: ExecutorService = Executors.newCachedThreadPool()
    var callbackExecutor: Executor = AiCoreExecutors.DEFAULT_CALLBACK_EXECUTOR
    var temperature: Float? = null
    var topK: Int? = null
    var candidateCount: Int? = null
    var maxOutputTokens: Int? = null

    /**
     * Only context is required. The other nullable settings pass through as null when they are
     * never assigned.
     */
    fun build(): GenerationConfig {
      // Fails at build time rather than when the model is used, so a missing context surfaces at
      // setup.
      val context = this.context ?: throw IllegalStateException("Context is required")
      return GenerationConfig(
        context,
        workerExecutor,
        callbackExecutor,
        temperature,
        topK,
        candidateCount,
        maxOutputTokens,
      )
    }
  }

  companion object {
    /** Entry point to create a configuration. Use [Builder.build] to construct the configuration. */
    fun builder() = Builder()
  }
}
