package com.google.ai.edge.aicore

/**
 * Built by GenerativeAIException.from when getFailureKind() on the service exception returns 4.
 */
class ConnectionException(
  message: String,
  cause: Throwable? = null,
  @GenerativeAIException.ErrorCode errorCode: Int,
) : GenerativeAIException(message, cause, errorCode)
