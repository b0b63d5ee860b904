package app.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaderix.aynaremote.HostService;

import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

/**
 * Action 3 waits on its own thread for the host user's answer to a file offer. Actions 9 (a
 * VideoTrack) and 10 (a MediaStream) run on the UI thread and make the remote video the viewer's
 * one shown track.
 */
public final class PayloadTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final int action;
    public PayloadTask(Object target, Object payload, int action) {
        this.target = target;
        this.payload = payload;
        this.action = action;
    }
    @Override public void run() {
        if (action == 3) {
            SharedPreferences status = ((HostService) target).getSharedPreferences("status", Context.MODE_PRIVATE);
            String decision = null;
            // As for a connection, the answer is awaited for at most 120 s; no answer declines.
            try {
                for (int i = 0; i < 120 && decision == null; i++) { decision = status.getString("fileDecision", null); if (decision == null) Thread.sleep(1000); }
            } catch (InterruptedException ignored) {}
            ((OfferDecisionHandler) payload).accept("allow".equals(decision));
            status.edit().remove("fileOffer").remove("fileDecision").apply();
            return;
        }
        ViewerPeerObserver observer = (ViewerPeerObserver) target;
        // A track from an earlier session is not shown.
        if (observer.viewer.sessionId.get() != observer.generation) return;
        VideoTrack track = action == 9 ? (VideoTrack) payload : ((MediaStream) payload).videoTracks.get(0);
        if (observer.viewer.remoteVideoTrack != null) observer.viewer.remoteVideoTrack.removeSink(observer.viewer.videoSink);
        observer.viewer.remoteVideoTrack = track;
        track.addSink(observer.viewer.videoSink);
    }
}
