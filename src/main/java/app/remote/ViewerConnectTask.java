/*
 * Drives the viewer side of a connection in two steps chosen by action. Action 0, given a
 * ViewerActivity, checks the minimum version and license, then waits for the host's offer; any
 * other action, given a ViewerPeerObserver, sends the local SDP answer and polls for the host's
 * consent. The generation number ties each run to one connection attempt: once it no longer equals
 * sessionId the run stops without touching the status, so a stale attempt never disconnects a
 * newer one.
 */
package app.remote;

import com.quaderix.aynaremote.ViewerActivity;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

public final class ViewerConnectTask implements Runnable {
  public final int action;
  public final Object target;
  public final int generation;

  public ViewerConnectTask(Object target, int generation, int action) {
    this.action = action;
    this.target = target;
    this.generation = generation;
  }

  @Override
  public final void run() {
    // In case 0, i records whether the license check passed; in the default case it counts
    // decision polls.
    int i = 0;
    switch (action) {
      case 0: {
        ViewerActivity viewerActivity = (ViewerActivity) target;
        int defaultMode = ViewerActivity.defaultMode;
        try {
          LicenseClient.checkMinimumVersion(viewerActivity);
          if (viewerActivity.getSharedPreferences("license", 0).getString("id", null) != null) {
            try {
              LicenseClient.checkLicense(viewerActivity);
              i = 1;
            } catch (Exception ignored) {
              LicenseClient.demoUsedMs = 0L;
            }
          } else {
            LicenseClient.demoUsedMs = 0L;
          }
          // fullscreen is set only for an unlicensed viewer; a passed license check leaves it
          // false.
          viewerActivity.fullscreen = i == 0;
          viewerActivity.waitForOffer(generation);
          return;
        } catch (Exception e) {
          if (viewerActivity.sessionId.get() == generation) {
            viewerActivity.showStatus(e.getMessage());
            viewerActivity.disconnect();
            return;
          }
          return;
        }
      }
      default: {
        ViewerPeerObserver viewerPeerObserver = (ViewerPeerObserver) target;
        ViewerActivity viewerActivity = viewerPeerObserver.viewer;
        try {
          if (!viewerActivity.disconnecting && viewerActivity.sessionId.get() == generation) {
            PeerConnection peerConnection = viewerActivity.peerConnection;
            // Without a local description there is nothing to answer with, so the task ends
            // quietly.
            if (peerConnection != null && peerConnection.getLocalDescription() != null) {
              JSONObject answer = new JSONObject().put("sdp",
                  viewerActivity.peerConnection.getLocalDescription().description);
              // Device auth fields are added only when a nonce was received; an empty nonce sends
              // the bare SDP.
              if (!viewerActivity.nonce.isEmpty()) {
                JSONObject deviceAuth = viewerActivity.createDeviceAuth();
                answer.put("device_pub", deviceAuth.getString("device_pub"));
                answer.put("device_sig", deviceAuth.getString("device_sig"));
              }
              viewerActivity.signalRequest("answer", answer, null);
              viewerActivity.showStatus("Ev sahibinin izni bekleniyor…");
              // Poll once per second, up to 120 times, for the host's decision.
              while (true) {
                if (i >= 120 || viewerActivity.disconnecting
                    || viewerActivity.sessionId.get() != generation) {
                  break;
                }
                JSONObject decision =
                    viewerActivity.signalRequest("decision", null, null);
                // A reply without allowed means no decision yet; allowed true reports the state
                // and ends, allowed false disconnects.
                if (decision.has("allowed")) {
                  if (decision.getBoolean("allowed")) {
                    PeerConnection connection = viewerActivity.peerConnection;
                    // A CONNECTED or COMPLETED ICE state counts as connected; otherwise the media
                    // link is still coming up, the status says so, and the task ends anyway.
                    viewerActivity.showStatus(connection != null
                            && (connection.iceConnectionState()
                                    == PeerConnection.IceConnectionState.CONNECTED
                                || viewerActivity.peerConnection.iceConnectionState()
                                    == PeerConnection.IceConnectionState.COMPLETED)
                        ? "Bağlı"
                        : "Bağlanıyor…");
                    return;
                  }
                  viewerActivity.showStatus("Bağlantı reddedildi");
                  viewerActivity.disconnect();
                  return;
                }
                Thread.sleep(1000L);
                i++;
              }
              // The re-check reports a timeout only when the current attempt ran out of polls, not
              // when the loop stopped for a disconnect or a newer session.
              if (!viewerActivity.disconnecting && viewerActivity.sessionId.get() == generation) {
                viewerActivity.showStatus("Onay süresi doldu");
                viewerActivity.disconnect();
                return;
              }
              return;
            }
            return;
          }
          return;
        } catch (Exception e) {
          if (viewerActivity.sessionId.get() == generation) {
            viewerActivity.showStatus(e.getMessage());
            viewerActivity.disconnect();
            return;
          }
          return;
        }
      }
    }
  }
}
