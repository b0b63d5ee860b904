// Stands in for the WebRTC Android SDK's DefaultVideoDecoderFactory (hardware with software
// fallback). Frames pass between peers undecoded here, so its context changes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
