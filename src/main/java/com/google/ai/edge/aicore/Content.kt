package com.google.ai.edge.aicore

/**
 * Content is used to request from and receive input and output from the model.
 *
 * Content is the basic unit for passing data/messages with the model. The content has a role and
 * parts. The role can either be 'user' or 'model' indicating who is sending such a content. The
 * parts are composed of various modality.
 */
class Content
/**
 * Private, so instances come only from Builder.build, where role defaults to USER unless it is
 * set.
 */
private constructor(
  /** The role of the content, either 'user' or 'model'. */
  @Role val role: Int = Role.USER,
  /** The parts of the content. */
  val parts: List<Part>,
) {

  /** Builder class for [Content]. */
  class Builder {
    @Role var role: Int = Role.USER
    /**
     * Parts keep insertion order, and no parts at all is allowed.
     */
    var parts: MutableList<Part> = mutableListOf()

    /** Adds a text part to the content. */
    fun addText(text: String) = addPart(TextPart(text))

    /** Adds a part to the content. */
    fun <T : Part> addPart(data: T) = apply { parts.add(data) }

    /** Builds the [Content] object. */
    fun build() = Content(role, parts)
  }

  // Each builder() call returns a fresh Builder with an empty part list.
  companion object {
    /** Creates a new builder for [Content]. */
    fun builder() = Builder()
  }

  /** Defines the role of the content in the conversation. */
  @Retention(AnnotationRetention.RUNTIME)
  annotation class Role {
    companion object {
      /** The content is from the user. */
      const val USER = 0

      /** The content is from the model. */
      const val MODEL = 1
    }
  }
}
