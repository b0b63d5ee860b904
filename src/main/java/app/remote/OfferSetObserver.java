/*
 * First step of the viewer's answer chain: after a description is set successfully, it creates an
 * answer, which AnswerCreateObserver handles. Both steps compare against the generation and peer
 * captured here to ignore callbacks from an older session.
 */
package app.remote;

import com.quaderix.aynaremote.ViewerActivity;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

public final class OfferSetObserver extends SdpLogObserver {
    public final ViewerActivity viewer;
    public final int generation;
    public final PeerConnection peer;
    public OfferSetObserver(ViewerActivity viewer, int generation, PeerConnection peer) {
        super(1);
        this.viewer = viewer;
        this.generation = generation;
        this.peer = peer;
    }
    @Override public void onSetSuccess() {
        if(!viewer.disconnecting&&viewer.sessionId.get()==generation&&viewer.peerConnection==peer)peer.createAnswer(new AnswerCreateObserver(this), new MediaConstraints());
    }
}
