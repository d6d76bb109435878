package com.google.ai.edge.aicore

/** A callback to receive events regarding the download status of the On-Device Model. */
interface DownloadCallback {
  /** Called when model download completes successfully. */
  fun onDownloadCompleted() {}

  /**
   * Called when model download has not started.
   *
   * @param e The error that occurred during the download attempt.
   */
  fun onDownloadDidNotStart(e: GenerativeAIException) {}

  /** Called when model download is pending. */
  fun onDownloadPending() {}

  /**
   * Called when model download has started.
   *
   * @param bytesToDownload Total bytes of model to download.
   */
  fun onDownloadStarted(bytesToDownload: Long) {}

  /**
   * Called when model download fails.
   *
   * @param failureStatus The description of the failure.
   * @param e The exception with the failure.
   */
  fun onDownloadFailed(failureStatus: String, e: GenerativeAIException) {}

  /**
   * Called to notify of model download progress.
   *
   * @param totalBytesDownloaded Total bytes of model downloaded so far.
   */
  fun onDownloadProgress(totalBytesDownloaded: Long) {}
}
