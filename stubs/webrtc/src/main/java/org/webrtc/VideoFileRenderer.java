// Stands in for the WebRTC Android SDK's VideoFileRenderer: a VideoSink that writes frames to a
// .y4m file (YUV4MPEG2, 4:2:0, 30 fps header). d is the write step: it writes one I420 frame's
// planes, if its size is the file's size, then releases the buffer and the frame.
package org.webrtc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes each frame on the calling thread as one FRAME of the file, with its planes copied row by
 * row; a frame not of the file's size is skipped, unlike the SDK, which crops and scales every
 * frame to that size on its own thread.
 */
public class VideoFileRenderer implements VideoSink {
  private final FileOutputStream output;
  private final int outputFileWidth;
  private final int outputFileHeight;
  private boolean released;

  public VideoFileRenderer(String outputFile, int outputFileWidth, int outputFileHeight,
      EglBase.Context sharedContext) throws IOException {
    if (outputFileWidth % 2 != 0 || outputFileHeight % 2 != 0) {
      throw new IllegalArgumentException("Does not support uneven width or height");
    }
    this.outputFileWidth = outputFileWidth;
    this.outputFileHeight = outputFileHeight;
    this.output = new FileOutputStream(outputFile);
    output.write(("YUV4MPEG2 C420 W" + outputFileWidth + " H" + outputFileHeight
        + " Ip F30:1 A1:1\n").getBytes(StandardCharsets.US_ASCII));
  }

  @Override
  public void onFrame(VideoFrame frame) {
    frame.retain();
    d(this, frame.getBuffer().toI420(), frame);
  }

  public static void d(VideoFileRenderer renderer, VideoFrame.I420Buffer buffer, VideoFrame frame) {
    try {
      synchronized (renderer) {
        if (!renderer.released && buffer.getWidth() == renderer.outputFileWidth
            && buffer.getHeight() == renderer.outputFileHeight) {
          int chromaWidth = (buffer.getWidth() + 1) / 2;
          int chromaHeight = (buffer.getHeight() + 1) / 2;
          renderer.output.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
          renderer.writePlane(buffer.getDataY(), buffer.getStrideY(), buffer.getWidth(),
              buffer.getHeight());
          renderer.writePlane(buffer.getDataU(), buffer.getStrideU(), chromaWidth, chromaHeight);
          renderer.writePlane(buffer.getDataV(), buffer.getStrideV(), chromaWidth, chromaHeight);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      buffer.release();
      frame.release();
    }
  }

  private void writePlane(ByteBuffer plane, int stride, int width, int height) throws IOException {
    byte[] row = new byte[width];
    for (int line = 0; line < height; line++) {
      plane.position(line * stride);
      plane.get(row);
      output.write(row);
    }
  }

  public void release() {
    synchronized (this) {
      if (released) {
        return;
      }
      released = true;
      try {
        output.close();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
