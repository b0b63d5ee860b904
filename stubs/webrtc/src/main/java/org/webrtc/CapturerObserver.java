// Stands in for the WebRTC Android SDK's CapturerObserver: where a VideoCapturer reports its start,
// its stop and each captured frame (VideoSource.getCapturerObserver() gives one).
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
