// Stands in for the WebRTC Android SDK's MediaStream: the remote stream (by stream id) that a
// received video track belongs to, as given to onAddStream and onAddTrack.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<VideoTrack> videoTracks = new ArrayList<>();

  private final String id;

  MediaStream(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    return "[" + id + ":V" + videoTracks.size() + "]";
  }
}
