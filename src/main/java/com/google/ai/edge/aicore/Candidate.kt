package com.google.ai.edge.aicore

/** Candidate response from the model. */
class Candidate(
  /** The content of the response. */
  val content: Content,
  /** The finish reason of the response. */
  @FinishReason val finishReason: Int? = null,
) {
  /** Possible reasons for the model to stop generating text. */
  @Retention(AnnotationRetention.RUNTIME)
  annotation class FinishReason {
    /**
     * Consumers compare these values by number; STOP is 0, so a null finishReason, not 0, means no
     * reason was reported.
     */
    companion object {
      /** The model reached a natural stopping point or a configured stop sequence. */
      const val STOP = 0

      /** The model generated the maximum number of tokens as specified in the request. */
      const val MAX_TOKENS = 1
    }
  }
}
