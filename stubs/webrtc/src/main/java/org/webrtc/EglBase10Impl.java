// Stands in for the WebRTC Android SDK's EglBase10Impl, the EGL 1.0 EglBase. EglBase.create() makes
// EGL 1.4 contexts here (EglBase14Impl), so no EGL 1.0 connection is ever current and
// EglConnection.a() finds nothing to release.
package org.webrtc;

public class EglBase10Impl {
  public static class EglConnection {
    /** Releases the current EGL 1.0 connection; here there never is one. */
    public static void a() {}
  }
}
