package com.google.ai.edge.aicore

/** A piece of a [Content]; [TextPart] is the kind that requests and answers carry. */
interface Part
