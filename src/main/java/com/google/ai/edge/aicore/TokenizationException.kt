/*
 * An internal GenerativeAIException subtype carrying a message, an optional cause and an error
 * code.
 */
package com.google.ai.edge.aicore

/**
 * Internal visibility hides this type from code outside this module.
 */
internal class TokenizationException(
  message: String,
  cause: Throwable? = null,
  @GenerativeAIException.ErrorCode errorCode: Int,
) : GenerativeAIException(message, cause, errorCode)
