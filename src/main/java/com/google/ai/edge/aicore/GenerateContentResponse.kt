package com.google.ai.edge.aicore

import android.util.Log

/** The output from the model. */
class GenerateContentResponse
internal constructor(
  /**
   * The generated results from the model.
   *
   * **Warning:** Generative AI is not a definitive source of factual information, and the content
   * it generates may contain inaccuracies or biases. Like all AI technologies, it is provided
   * "as-is." You **must** independently validate any information it produces before relying on it,
   * sharing it, or making any decisions based on it. Your application's use of this information is
   * solely your responsibility.
   */
  val candidates: List<Candidate>
) {
  /**
   * Direct text convenience accessor that returns the text of the first text part found in the
   * first candidate.
   *
   * @return The text of the generated content, or `null` if no text content was found.
   */
  val text: String? by lazy { firstTextPart()?.text }

  // Retrieves the first TextPart, warning if multiple or mixed content exists.
  // Returns null if no TextPart is found.
  private fun firstTextPart(): TextPart? {
    // The list may be empty. In that case text is null and a warning is logged.
    if (candidates.isEmpty()) {
      warn("No candidates were found, but was asked to get a candidate.")
      return null
    }
    // Only the first candidate is read. partition keeps the order, so first holds TextParts and
    // second holds every other part type.
    val parts = candidates.first().content.parts.partition { it is TextPart }
    return if (parts.first.isNotEmpty()) {
      if (parts.first.size > 1) {
        warn("Multiple TextPart were found, returning the first one.")
      } else if (parts.second.isNotEmpty()) {
        warn("Returning the only TextPart found, but other part types were present as well.")
      }
      // The cast always succeeds because partition put only TextPart values into first.
      parts.first.first() as TextPart
    } else {
      if (parts.second.isNotEmpty()) {
        warn("We didn't find any TextPart, but we did find other part types.")
      }
      // Absence of text is reported as null, not as an empty string.
      null
    }
  }

  private fun warn(message: String) {
    Log.w(LOG_TAG, message)
  }

  private companion object {
    const val LOG_TAG = "GenerateContentResponse"
  }
}
