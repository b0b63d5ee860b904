// Stands in for the WebRTC Android SDK's VideoEncoderFactory: what the PeerConnectionFactory builder
// takes for encoding. Nothing is encoded here, so it has no methods.
package org.webrtc;

public interface VideoEncoderFactory {}
