// Stands in for the WebRTC Android SDK's JavaI420Buffer: an I420 frame buffer on the Java heap (a Y
// plane of width x height and U, V planes of half size, rounded up), with a reference count.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final int strideY;
  private final int strideUV;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final AtomicInteger refCount = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height) {
    int chromaHeight = (height + 1) / 2;
    this.width = width;
    this.height = height;
    this.strideY = width;
    this.strideUV = (width + 1) / 2;
    this.dataY = ByteBuffer.allocate(strideY * height);
    this.dataU = ByteBuffer.allocate(strideUV * chromaHeight);
    this.dataV = ByteBuffer.allocate(strideUV * chromaHeight);
  }

  /** A new buffer (reference count 1) with all planes zero. */
  public static JavaI420Buffer allocate(int width, int height) {
    if (width <= 0 || height <= 0) {
      throw new IllegalArgumentException("Invalid size " + width + "x" + height);
    }
    return new JavaI420Buffer(width, height);
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  // Each call gives a fresh view of the plane, so readers do not move each other's positions.
  @Override
  public ByteBuffer getDataY() {
    return dataY.slice();
  }

  @Override
  public ByteBuffer getDataU() {
    return dataU.slice();
  }

  @Override
  public ByteBuffer getDataV() {
    return dataV.slice();
  }

  @Override
  public int getStrideY() {
    return strideY;
  }

  @Override
  public int getStrideU() {
    return strideUV;
  }

  @Override
  public int getStrideV() {
    return strideUV;
  }

  @Override
  public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override
  public void retain() {
    refCount.incrementAndGet();
  }

  @Override
  public void release() {
    if (refCount.decrementAndGet() < 0) {
      throw new IllegalStateException("JavaI420Buffer released more often than retained");
    }
  }
}
