// Stands in for the WebRTC Android SDK's VideoSink: anything that takes video frames. A sink that
// keeps a frame past onFrame must retain() it and release() it later.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
