// Stands in for the WebRTC Android SDK's EglRenderer: a VideoSink with render listeners (told of
// every frame) and frame listeners (each handed the next frame once, as an ARGB Bitmap). The static
// f and b are the render-thread steps that add a listener and then count the caller's latch down.
package org.webrtc;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class EglRenderer implements VideoSink {
  public interface FrameListener {
    void onFrame(Bitmap frame);
  }

  public interface RenderListener {
    /** The frame is only valid during the call. */
    void onFrameRendered(VideoFrame frame);
  }

  private final String name;
  private final List<FrameListener> frameListeners = new CopyOnWriteArrayList<>();
  private final List<RenderListener> renderListeners = new CopyOnWriteArrayList<>();

  public EglRenderer(String name) {
    this.name = name;
  }

  public static void f(EglRenderer renderer, CountDownLatch latch, FrameListener listener) {
    renderer.frameListeners.add(listener);
    latch.countDown();
  }

  public static void b(EglRenderer renderer, CountDownLatch latch, RenderListener listener) {
    renderer.renderListeners.add(listener);
    latch.countDown();
  }

  @Override
  public void onFrame(VideoFrame frame) {
    for (RenderListener listener : renderListeners) {
      listener.onFrameRendered(frame);
    }
    for (FrameListener listener : frameListeners) {
      if (frameListeners.remove(listener)) {
        listener.onFrame(toBitmap(frame.getBuffer()));
      }
    }
  }

  @Override
  public String toString() {
    return "EglRenderer " + name;
  }

  // BT.601 YUV to ARGB, unrotated.
  private static Bitmap toBitmap(VideoFrame.Buffer buffer) {
    VideoFrame.I420Buffer i420 = buffer.toI420();
    try {
      int width = i420.getWidth();
      int height = i420.getHeight();
      ByteBuffer y = i420.getDataY();
      ByteBuffer u = i420.getDataU();
      ByteBuffer v = i420.getDataV();
      int[] argb = new int[width * height];
      for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
          int luma = y.get(row * i420.getStrideY() + col) & 255;
          int cb = (u.get(row / 2 * i420.getStrideU() + col / 2) & 255) - 128;
          int cr = (v.get(row / 2 * i420.getStrideV() + col / 2) & 255) - 128;
          int red = clamp(luma + 1.402 * cr);
          int green = clamp(luma - 0.344 * cb - 0.714 * cr);
          int blue = clamp(luma + 1.772 * cb);
          argb[row * width + col] = 0xff000000 | red << 16 | green << 8 | blue;
        }
      }
      return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    } finally {
      i420.release();
    }
  }

  private static int clamp(double value) {
    return (int) Math.max(0, Math.min(255, Math.round(value)));
  }
}
