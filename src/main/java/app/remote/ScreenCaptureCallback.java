/*
 * When the screen projection stops, the host service reports that the screen permission ended and
 * stops itself.
 */
package app.remote;

import android.media.projection.MediaProjection;

import com.quaderix.aynaremote.HostService;

public final class ScreenCaptureCallback extends MediaProjection.Callback {
    public final HostService service;
    public ScreenCaptureCallback(HostService service) { this.service = service; }
    @Override public void onStop() { service.setStatus("Ekran izni sonlandırıldı"); service.stopSelf(); }
}
