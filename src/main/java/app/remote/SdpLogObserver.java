package app.remote;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Logs each outcome of an SDP step. Side 0 is the host and 1 the viewer; subclasses act on the
 * successes they need.
 */
public class SdpLogObserver implements SdpObserver {
    public final int side;
    public SdpLogObserver(int side) { this.side = side; }
    public final String name() { return side == 0 ? "Host" : "Viewer"; }
    @Override public void onCreateSuccess(SessionDescription description) { Log.i("AynaRemote", name() + " sdp created " + description.type); }
    @Override public void onSetSuccess() { Log.i("AynaRemote", name() + " sdp set"); }
    @Override public void onCreateFailure(String error) { Log.e("AynaRemote", name() + " sdp create failed: " + error); }
    @Override public void onSetFailure(String error) { Log.e("AynaRemote", name() + " sdp set failed: " + error); }
}
