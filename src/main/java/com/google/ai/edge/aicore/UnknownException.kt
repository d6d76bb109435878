package com.google.ai.edge.aicore

/**
 * Built for unmatched zze() values, or for any non-zzav exception with UNKNOWN.
 */
class UnknownException(
  message: String,
  cause: Throwable? = null,
  @GenerativeAIException.ErrorCode errorCode: Int,
) : GenerativeAIException(message, cause, errorCode)
