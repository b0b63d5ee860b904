// Stands in for the WebRTC Android SDK's RtpSender: what PeerConnection.addTrack returns, the local
// track with the stream ids it was added under.
package org.webrtc;

import java.util.List;

public class RtpSender {
  private final String id;
  private final VideoTrack track;
  private final List<String> streamIds;

  RtpSender(String id, VideoTrack track, List<String> streamIds) {
    this.id = id;
    this.track = track;
    this.streamIds = streamIds;
  }

  public String id() {
    return id;
  }

  public MediaStreamTrack track() {
    return track;
  }

  VideoTrack videoTrack() {
    return track;
  }

  List<String> streamIds() {
    return streamIds;
  }
}
