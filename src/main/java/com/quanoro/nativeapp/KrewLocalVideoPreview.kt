/*
 * Receives WebRTC frames as a video sink, drops frames to limit the rate, turns each accepted
 * frame into a mirrored ARGB bitmap on one background thread, and shows it in the ImageView on the
 * main thread. onFrame retains the frame before handing it to the executor, and the worker
 * releases it and clears the processing flag in a finally block, so the next frame can be
 * accepted. close marks the preview closed, shuts down the executor and clears the image.
 */
package com.quanoro.nativeapp

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

internal class KrewLocalVideoPreview(
  private val imageView: ImageView
) : VideoSink {
  private val main = Handler(Looper.getMainLooper())
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Set by the compareAndSet in onFrame and cleared by the worker, so at most one frame waits or
   * converts at a time.
   */
  private val processing = AtomicBoolean(false)
  @Volatile private var closed = false
  /**
   * Time in ms of the last accepted frame; with frames at 0, 50 and 100 ms, the one at 50 is
   * skipped (50 < 90) and the one at 100 is accepted.
   */
  private var lastFrameAt = 0L

  override fun onFrame(frame: VideoFrame) {
    if (closed) return
    val now = System.currentTimeMillis()
    // Skip frames arriving within 90 ms of the last one or while a conversion is still running.
    if (now - lastFrameAt < 90 || !processing.compareAndSet(false, true)) return
    lastFrameAt = now
    // Keeps the buffer valid after onFrame returns; the finally block below releases it.
    frame.retain()
    executor.execute {
      try {
        val bitmap = frame.toPreviewBitmap(mirror = true)
        main.post {
          // Checks closed again because close can run between this post and the moment it
          // executes.
          if (!closed && bitmap != null) imageView.setImageBitmap(bitmap)
        }
      } finally {
        frame.release()
        processing.set(false)
      }
    }
  }

  fun close() {
    closed = true
    executor.shutdownNow()
    main.post { imageView.setImageDrawable(null) }
  }

  private fun VideoFrame.toPreviewBitmap(mirror: Boolean): Bitmap? {
    // A null here yields no bitmap, so nothing is shown for that frame.
    val i420 = buffer.toI420() ?: return null
    try {
      val width = i420.width
      val height = i420.height
      val pixels = IntArray(width * height)
      val yPlane = i420.dataY
      val uPlane = i420.dataU
      val vPlane = i420.dataV
      val yStride = i420.strideY
      val uStride = i420.strideU
      val vStride = i420.strideV
      // Limited-range YUV to ARGB in fixed-point arithmetic; chroma planes are subsampled by two.
      for (row in 0 until height) {
        val uvRow = row / 2
        for (col in 0 until width) {
          val y = yPlane.get(row * yStride + col).toInt() and 0xFF
          val u = (uPlane.get(uvRow * uStride + col / 2).toInt() and 0xFF) - 128
          val v = (vPlane.get(uvRow * vStride + col / 2).toInt() and 0xFF) - 128
          // For example, y = 235 with u = v = 0 gives yy = 65262, and (65262 + 128) shr 8 = 255
          // for r, g and b.
          val yy = (y - 16).coerceAtLeast(0) * 298
          val r = ((yy + 409 * v + 128) shr 8).coerceIn(0, 255)
          val g = ((yy - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
          val b = ((yy + 516 * u + 128) shr 8).coerceIn(0, 255)
          pixels[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
      }
      val raw = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
      // The frame rotation is offset by 180 degrees for display.
      val degrees = (rotation + 180) % 360
      // Only reached without mirroring when rotation is 180, since that makes degrees 0.
      if (degrees == 0 && !mirror) return raw
      val matrix = Matrix().apply {
        if (mirror) postScale(-1f, 1f, width / 2f, height / 2f)
        if (degrees != 0) postRotate(degrees.toFloat(), width / 2f, height / 2f)
      }
      return Bitmap.createBitmap(raw, 0, 0, width, height, matrix, true).also {
        // createBitmap can return the same instance, so raw is recycled only when a new bitmap was
        // made.
        if (it != raw) raw.recycle()
      }
    } finally {
      i420.release()
    }
  }
}
