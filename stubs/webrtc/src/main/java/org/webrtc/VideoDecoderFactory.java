// Stands in for the WebRTC Android SDK's VideoDecoderFactory: what the PeerConnectionFactory builder
// takes for decoding. Nothing is decoded here, so it has no methods.
package org.webrtc;

public interface VideoDecoderFactory {}
