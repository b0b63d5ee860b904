// Stands in for the WebRTC Android SDK's SdpObserver: the outcome of createOffer/createAnswer and
// setLocalDescription/setRemoteDescription, called on the factory's signaling thread.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
