// Stands in for the WebRTC Android SDK's RtpReceiver: the receiving end of one remote video track.
// Here it also ties the remote track to the other peer's local track, which feeds it while the two
// peer connections are connected.
package org.webrtc;

public class RtpReceiver {
  private final VideoTrack track;
  private final VideoTrack sourceTrack;
  private final MediaStream[] streams;

  RtpReceiver(VideoTrack track, VideoTrack sourceTrack, MediaStream[] streams) {
    this.track = track;
    this.sourceTrack = sourceTrack;
    this.streams = streams;
  }

  public MediaStreamTrack track() {
    return track;
  }

  VideoTrack sourceTrack() {
    return sourceTrack;
  }

  MediaStream[] streams() {
    return streams;
  }

  void startFeed() {
    sourceTrack.addRemote(track);
  }

  void stopFeed() {
    sourceTrack.removeRemote(track);
  }
}
