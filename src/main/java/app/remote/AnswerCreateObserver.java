/*
 * Second step of the viewer's answer chain: a created answer is set as the local description,
 * unless the viewer is disconnecting or the session or peer has changed meanwhile.
 */
package app.remote;

import org.webrtc.SessionDescription;

// Viewer: create SDP answer
public final class AnswerCreateObserver extends SdpLogObserver {
    public final OfferSetObserver source;
    public AnswerCreateObserver(OfferSetObserver source) {
        super(1);
        this.source = source;
    }
    @Override public void onCreateSuccess(SessionDescription sessionDescription) {
        if(source.viewer.disconnecting||source.viewer.sessionId.get()!=source.generation||source.viewer.peerConnection!=source.peer)return;
        source.peer.setLocalDescription(new SdpLogObserver(1), sessionDescription);
    }
}
