package com.google.ai.edge.aicore

/** A text piece of a [Content]. */
class TextPart(val text: String) : Part
