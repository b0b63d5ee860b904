// Stands in for the WebRTC Android SDK's EglBase: the shared EGL context renderers and codecs are
// made with. There is no GPU here; create() gives an EglBase14Impl whose connection tracks only
// whether it has been released.
package org.webrtc;

public interface EglBase {
  /** A shareable EGL context, handed to renderers, codec factories and SurfaceTextureHelper. */
  interface Context {}

  static EglBase create() {
    return new EglBase14Impl();
  }

  Context getEglBaseContext();

  void release();
}
