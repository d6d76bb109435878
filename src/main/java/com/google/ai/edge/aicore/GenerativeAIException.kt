package com.google.ai.edge.aicore

import com.google.android.gms.internal.aicore.AiCoreServiceException

/** Base class for all exceptions returned by the Google AI Edge APIs. */
sealed class GenerativeAIException(
  message: String,
  cause: Throwable? = null,
  /**
   * The error code of the exception. See [ErrorCode] for its definitions. If there is no error code
   * available, [ErrorCode.UNKNOWN] is used as the default value.
   */
  @ErrorCode val errorCode: Int,
) : Exception(message, cause) {

  /**
   * Callers convert arbitrary failures into the sealed hierarchy through from.
   */
  companion object {
    /**
     * Always returns a GenerativeAIException and never throws. The result's type depends first on
     * whether e is AiCoreServiceException.
     */
    internal fun from(e: Exception): GenerativeAIException {
      return if (e is AiCoreServiceException) {
        // A null message becomes an empty string because every subclass constructor requires a
        // non-null message.
        val message = e.message ?: ""
        // Maps the failure type reported by the service exception to the matching exception class.
        when (e.failureKind) {
          // In this branch e.cause is forwarded, not e itself. The error code comes from the service
          // exception instead of defaulting to UNKNOWN.
          1 -> DownloadException(message, e.cause, e.errorCode)
          2 -> InferenceException(message, e.cause, e.errorCode)
          3 -> PreparationException(message, e.cause, e.errorCode)
          4 -> ConnectionException(message, e.cause, e.errorCode)
          else -> UnknownException(message, e.cause, e.errorCode)
        }
      } else {
        // Any other exception is kept as the cause so its stack trace survives. Because no code is
        // available, UNKNOWN is used.
        UnknownException(message = e.message ?: "", cause = e, errorCode = ErrorCode.UNKNOWN)
      }
    }
  }

  /** List of error codes for Google AI Edge APIs. */
  @Retention(AnnotationRetention.RUNTIME)
  annotation class ErrorCode {
    /**
     * The values are not contiguous: 1 is not defined here, and 501 and 601 to 605 sit outside the
     * 0 to 17 block. errorCode is a plain Int, so the private values such as SUSPENDED can still
     * appear in it even though callers cannot name them.
     */
    companion object {
      /** Unknown error. */
      const val UNKNOWN = 0

      /** There was bad data passed to the AICore Service. */
      const val BAD_DATA = 2

      /**
       * There was an error when connecting to the AICore Service. The Remote caller API version
       * may not be API. It's possible the caller version is too old.
       */
      const val BAD_REQUEST = 3

      /** There was an error when processing the inference request. */
      const val REQUEST_PROCESSING_ERROR = 4

      /** There was an error during processing the inference request. */
      const val COMPUTE_ERROR = 5

      /** There was an IPC error when attempting to process inference request. */
      const val IPC_ERROR = 6

      /** The inference request has been cancelled. */
      const val CANCELLED = 7

      /** AICore is currently not available on this device. */
      const val NOT_AVAILABLE = 8

      /** AICore is currently busy and cannot handle any more requests. */
      const val BUSY = 9

      /** There was an unspecified error when processing the request in AICore Service. */
      const val SERVICE_PROCESSING_ERROR = 10

      /** There was an error processing the inference result. */
      const val RESPONSE_PROCESSING_ERROR = 11

      /** The estimated token count of the request exceeded the maximum input token of the model. */
      const val REQUEST_TOO_LARGE = 12

      /**
       * The foundation GenAI system has been put into a suspended state. This is a temporary state
       * and AICore should resume shortly.
       */
      private const val SUSPENDED = 13

      /**
       * There was an unspecified internal error attempting to connect to the AICore Service. This
       * could happen when a persistent connection needs to be established.
       */
      private const val INTERNAL_ERROR = 14

      /**
       * There was an unspecified error in AICore for response generation. This error should lead
       * to a direct failure of the high level API.
       */
      const val RESPONSE_GENERATION_ERROR = 15

      /**
       * The model requested is not supported by the underlying AICore service. Passing an
       * unsupported model will lead to the error.
       */
      private const val NOT_SUPPORTED = 16

      /** AICore is in a suspended state and cannot support any stateless request for the moment. */
      private const val SUSPENDED_STATELESS = 17

      /** There was an error when binding to the remote ai core service. */
      const val BINDING_FAILURE = 601

      /** There was an error in a disconnected or transient connected service. */
      const val SERVICE_DISCONNECTED = 602

      /** Device binding calls have died. */
      const val BINDING_DIED = 603

      /** AICore needs to be updated at the system level. */
      const val NEEDS_SYSTEM_UPDATE = 604

      /** The remote service binder has not been correctly initialized. */
      const val NULL_BINDING = 605

      /** The device has insufficient space to download and run on-device genAI models. */
      const val NOT_ENOUGH_DISK_SPACE = 501
    }
  }
}
