// Stands in for the WebRTC Android SDK's VideoSource: its CapturerObserver takes a capturer's
// frames and forwards them to every VideoTrack made from this source, until dispose().
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
  private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private volatile boolean disposed;

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {}

    @Override
    public void onCapturerStopped() {}

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      if (disposed) {
        return;
      }
      for (VideoTrack track : tracks) {
        track.deliver(frame);
      }
    }
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  void addTrack(VideoTrack track) {
    tracks.add(track);
  }

  public void dispose() {
    disposed = true;
    tracks.clear();
  }
}
