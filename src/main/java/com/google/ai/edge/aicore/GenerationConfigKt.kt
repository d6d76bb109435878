@file:JvmName("GenerationConfigKt")

package com.google.ai.edge.aicore

/**
 * Configuration to control the GenerativeModel behavior.
 *
 * ```
 * val config = generationConfig {
 *   context = appContext
 *   temperature = 0.2f
 *   topK = 16
 *   maxOutputTokens = 256
 * }
 * ```
 */
fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig {
  val builder = GenerationConfig.builder()
  // init runs before build, so a block that never assigns context makes build throw
  // IllegalStateException.
  builder.init()
  return builder.build()
}
