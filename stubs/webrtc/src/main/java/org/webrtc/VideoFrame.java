// Stands in for the WebRTC Android SDK's VideoFrame: a reference-counted pixel buffer with its
// rotation and capture time. retain()/release() count on the buffer.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
  public interface Buffer {
    int getWidth();

    int getHeight();

    /** An I420 view of this buffer; the caller releases it. */
    I420Buffer toI420();

    void retain();

    void release();
  }

  public interface I420Buffer extends Buffer {
    ByteBuffer getDataY();

    ByteBuffer getDataU();

    ByteBuffer getDataV();

    int getStrideY();

    int getStrideU();

    int getStrideV();
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer not allowed to be null");
    }
    if (rotation % 90 != 0) {
      throw new IllegalArgumentException("rotation must be a multiple of 90");
    }
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public int getRotatedWidth() {
    return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
  }

  public int getRotatedHeight() {
    return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  public void retain() {
    buffer.retain();
  }

  public void release() {
    buffer.release();
  }
}
