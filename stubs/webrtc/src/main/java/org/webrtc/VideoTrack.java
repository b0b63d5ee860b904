// Stands in for the WebRTC Android SDK's VideoTrack. A local track gets its VideoSource's frames and
// hands them to its sinks and to the remote tracks it feeds (the other peer's received copies of
// it, linked while connected); a remote track hands what it is fed to its own sinks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private final List<VideoTrack> remotes = new CopyOnWriteArrayList<>();

  VideoTrack(String id) {
    super(id);
  }

  @Override
  public String kind() {
    return VIDEO_TRACK_KIND;
  }

  public void addSink(VideoSink sink) {
    if (sink == null) {
      throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    }
    if (!sinks.contains(sink)) {
      sinks.add(sink);
    }
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  void addRemote(VideoTrack remote) {
    if (!remotes.contains(remote)) {
      remotes.add(remote);
    }
  }

  void removeRemote(VideoTrack remote) {
    remotes.remove(remote);
  }

  void deliver(VideoFrame frame) {
    for (VideoSink sink : sinks) {
      sink.onFrame(frame);
    }
    for (VideoTrack remote : remotes) {
      remote.deliver(frame);
    }
  }
}
