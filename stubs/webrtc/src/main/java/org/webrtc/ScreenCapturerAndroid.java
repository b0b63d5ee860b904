// Stands in for the WebRTC Android SDK's ScreenCapturerAndroid. It holds the projection permission
// Intent and callback as the device capturer does, but captures no screen: startCapture sends plain
// frames (an I420 buffer of exactly the asked size, one solid colour, rotation 0, nanoTime stamps)
// at the asked rate to the CapturerObserver, on the SurfaceTextureHelper's thread, until
// stopCapture() or dispose(). Like the SDK, which unregisters its projection callback before it
// stops the projection, neither of those calls the callback's onStop: the callback is only for the
// system ending capture.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScreenCapturerAndroid implements VideoCapturer {
  // The solid colour of every frame (a mid blue in BT.601 YUV).
  private static final byte COLOR_Y = 41;
  private static final byte COLOR_U = (byte) 240;
  private static final byte COLOR_V = 110;

  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;
  private SurfaceTextureHelper surfaceTextureHelper;
  private CapturerObserver capturerObserver;
  private ScheduledFuture<?> capture;
  private boolean disposed;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
      MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
      Context applicationContext, CapturerObserver capturerObserver) {
    checkNotDisposed();
    this.surfaceTextureHelper =
        Objects.requireNonNull(surfaceTextureHelper, "surfaceTextureHelper not set.");
    this.capturerObserver = Objects.requireNonNull(capturerObserver, "capturerObserver not set.");
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    checkNotDisposed();
    if (capturerObserver == null) {
      throw new IllegalStateException("ScreenCapturerAndroid is not initialized");
    }
    if (width <= 0 || height <= 0 || framerate <= 0) {
      throw new IllegalArgumentException("Invalid format " + width + "x" + height + "@" + framerate);
    }
    stopCapture();
    CapturerObserver observer = capturerObserver;
    byte[] planeY = filled(width * height, COLOR_Y);
    int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
    byte[] planeU = filled(chromaSize, COLOR_U);
    byte[] planeV = filled(chromaSize, COLOR_V);
    surfaceTextureHelper.executor().execute(() -> observer.onCapturerStarted(true));
    capture = surfaceTextureHelper.executor().scheduleAtFixedRate(() -> {
      JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
      buffer.getDataY().put(planeY);
      buffer.getDataU().put(planeU);
      buffer.getDataV().put(planeV);
      VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
      try {
        observer.onFrameCaptured(frame);
      } finally {
        frame.release();
      }
    }, 0, TimeUnit.SECONDS.toNanos(1) / framerate, TimeUnit.NANOSECONDS);
  }

  /** Stops the frames; when it returns no frame is being delivered any more. */
  @Override
  public synchronized void stopCapture() {
    if (capture == null) {
      return;
    }
    capture.cancel(false);
    capture = null;
    CapturerObserver observer = capturerObserver;
    if (surfaceTextureHelper.isOnThread()) {
      observer.onCapturerStopped();
      return;
    }
    try {
      // Queued behind any frame in progress on the single capture thread.
      surfaceTextureHelper.executor().submit(observer::onCapturerStopped).get();
    } catch (RejectedExecutionException helperDisposed) {
      observer.onCapturerStopped();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  @Override
  public synchronized void dispose() {
    stopCapture();
    disposed = true;
  }

  @Override
  public boolean isScreencast() {
    return true;
  }

  private void checkNotDisposed() {
    if (disposed) {
      throw new IllegalStateException("ScreenCapturerAndroid is disposed");
    }
  }

  private static byte[] filled(int size, byte value) {
    byte[] plane = new byte[size];
    Arrays.fill(plane, value);
    return plane;
  }
}
