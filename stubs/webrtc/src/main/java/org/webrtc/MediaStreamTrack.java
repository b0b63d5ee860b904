// Stands in for the WebRTC Android SDK's MediaStreamTrack: a track with an id and a kind.
package org.webrtc;

public abstract class MediaStreamTrack {
  public static final String VIDEO_TRACK_KIND = "video";

  private final String id;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  public abstract String kind();
}
