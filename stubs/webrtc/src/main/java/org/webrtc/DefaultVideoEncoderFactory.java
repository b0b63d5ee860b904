// Stands in for the WebRTC Android SDK's DefaultVideoEncoderFactory (hardware with software
// fallback). Frames pass between peers unencoded here, so its settings change nothing.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile) {}
}
