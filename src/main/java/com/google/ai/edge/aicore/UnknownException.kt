package com.google.ai.edge.aicore

/**
 * Built for unmatched getFailureKind() values, or for any non-AiCoreServiceException exception with UNKNOWN.
 */
class UnknownException(
  message: String,
  cause: Throwable? = null,
  @GenerativeAIException.ErrorCode errorCode: Int,
) : GenerativeAIException(message, cause, errorCode)
