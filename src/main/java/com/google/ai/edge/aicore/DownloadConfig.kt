/*
 * Carries a download callback, defaulting to an implementation that overrides nothing.
 */
package com.google.ai.edge.aicore

class DownloadConfig(
  val downloadCallback: DownloadCallback = object : DownloadCallback {}
)
