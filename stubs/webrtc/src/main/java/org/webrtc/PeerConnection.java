// Stands in for the WebRTC Android SDK's PeerConnection. Peer connections of one process meet
// through the SDP text they exchange: every description they make carries the line
// "a=x-standin-peer:<id>", and setRemoteDescription looks that id up among the open peer
// connections. A remote OFFER links the answerer to its offerer and announces the offerer's video
// tracks (onAddStream, onAddTrack); the offerer's remote ANSWER, once the answerer has set that
// answer locally, connects the two: both go CHECKING then CONNECTED, each side's data channels reach
// the other through onDataChannel and turn OPEN, and the offerer's tracks feed the answerer's
// received tracks. setLocalDescription gathers one loopback host candidate (GATHERING, candidate,
// COMPLETE). close() closes this side's channels and moves a connected peer to DISCONNECTED.
// Observer and SdpObserver callbacks run on the factory's signaling thread, never the caller's.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Runs no ICE, DTLS or RTP, so connection, track and channel events follow from the signaling
 * calls alone; their timing and order differ from the SDK's, and FAILED is never reached here.
 */
public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onRemoveTrack(RtpReceiver receiver) {}
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) {
      return new Builder(Collections.singletonList(url));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
          throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        }
        this.urls = List.copyOf(urls);
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  /** Kept as given; the stand-in connects in-process and contacts no ICE server. */
  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private static final String PEER_LINE = "a=x-standin-peer:";
  private static final String HOST_CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";
  private static final Map<String, PeerConnection> OPEN_PEERS = new ConcurrentHashMap<>();
  /** Guards the state of every peer connection and the pairing of peers and data channels. */
  static final Object LOCK = new Object();

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final String peerId = UUID.randomUUID().toString().replace("-", "");
  private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
  private final List<RtpSender> senders = new ArrayList<>();
  private final List<RtpReceiver> receivers = new ArrayList<>();
  private final List<DataChannel> localChannels = new ArrayList<>();
  private final List<DataChannel> remoteChannels = new ArrayList<>();
  private int nextChannelId;
  private int sdpVersion;
  private PeerConnection remote;
  private boolean connected;
  private boolean closed;
  private boolean gathered;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
    OPEN_PEERS.put(peerId, this);
  }

  /**
   * The constraints are ignored here, while the SDK applies them when it builds the offer or
   * answer.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> createDescription(sdpObserver, SessionDescription.Type.OFFER));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> createDescription(sdpObserver, SessionDescription.Type.ANSWER));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> applyLocal(sdpObserver, sdp));
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> applyRemote(sdpObserver, sdp));
  }

  /** The last local description set, with its gathered candidate; null before one is set. */
  public SessionDescription getLocalDescription() {
    synchronized (LOCK) {
      return localDescription;
    }
  }

  public IceConnectionState iceConnectionState() {
    synchronized (LOCK) {
      return iceConnectionState;
    }
  }

  /** Adds a video track to be sent; the stand-in has no other kind of track. */
  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    if (!(track instanceof VideoTrack)) {
      throw new IllegalArgumentException("addTrack needs a VideoTrack, got " + track);
    }
    RtpSender sender;
    synchronized (LOCK) {
      if (closed) {
        throw new IllegalStateException("PeerConnection is closed");
      }
      for (RtpSender existing : senders) {
        if (existing.track() == track) {
          throw new IllegalStateException("Track " + track.id() + " is already added");
        }
      }
      sender = new RtpSender(UUID.randomUUID().toString(), (VideoTrack) track, List.copyOf(streamIds));
      senders.add(sender);
    }
    post(observer::onRenegotiationNeeded);
    return sender;
  }

  /** A new channel, CONNECTING until the peer has it; null once this connection is closed. */
  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel;
    boolean first;
    synchronized (LOCK) {
      if (closed) {
        return null;
      }
      int id = init != null && init.id >= 0 ? init.id : nextChannelId++;
      channel = new DataChannel(this, label, id);
      first = localChannels.isEmpty();
      localChannels.add(channel);
      if (connected) {
        pairChannel(channel, remote);
      }
    }
    if (first) {
      post(observer::onRenegotiationNeeded);
    }
    return channel;
  }

  public void close() {
    List<DataChannel> channels = new ArrayList<>();
    PeerConnection peer;
    synchronized (LOCK) {
      if (closed) {
        return;
      }
      closed = true;
      OPEN_PEERS.remove(peerId);
      peer = remote != null && remote.remote == this ? remote : null;
      connected = false;
      receivers.forEach(RtpReceiver::stopFeed);
      if (peer != null) {
        peer.connected = false;
        peer.receivers.forEach(RtpReceiver::stopFeed);
      }
      signalingState = SignalingState.CLOSED;
      iceConnectionState = IceConnectionState.CLOSED;
      channels.addAll(localChannels);
      channels.addAll(remoteChannels);
    }
    channels.forEach(DataChannel::close);
    post(() -> {
      observer.onSignalingChange(SignalingState.CLOSED);
      notifyIce(IceConnectionState.CLOSED);
    });
    if (peer != null) {
      peer.post(peer::onPeerClosed);
    }
  }

  /** Closes the connection and releases it; a plain Java connection holds nothing more. */
  public void dispose() {
    close();
  }

  boolean post(Runnable task) {
    return factory.post(task);
  }

  private void createDescription(SdpObserver sdpObserver, SessionDescription.Type type) {
    String error = null;
    String sdp = null;
    synchronized (LOCK) {
      boolean allowed = type == SessionDescription.Type.OFFER
          ? signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER
          : signalingState == SignalingState.HAVE_REMOTE_OFFER;
      if (closed) {
        error = "PeerConnection is closed";
      } else if (!allowed) {
        error = "called in wrong state: " + signalingState;
      } else {
        sdp = buildSdp(type);
      }
    }
    if (error != null) {
      sdpObserver.onCreateFailure("Failed to create " + type + ": " + error);
    } else {
      sdpObserver.onCreateSuccess(new SessionDescription(type, sdp));
    }
  }

  private void applyLocal(SdpObserver sdpObserver, SessionDescription sdp) {
    SignalingState before;
    SignalingState after = null;
    boolean gather = false;
    PeerConnection offerer = null;
    String error;
    synchronized (LOCK) {
      before = signalingState;
      error = check(sdp);
      if (error == null && !peerId.equals(peerIdOf(sdp.description))) {
        error = "the description was not made by this PeerConnection";
      }
      if (error == null) {
        if (sdp.type == SessionDescription.Type.OFFER
            && (before == SignalingState.STABLE || before == SignalingState.HAVE_LOCAL_OFFER)) {
          after = SignalingState.HAVE_LOCAL_OFFER;
        } else if (sdp.type == SessionDescription.Type.ANSWER
            && before == SignalingState.HAVE_REMOTE_OFFER) {
          after = SignalingState.STABLE;
          offerer = remote;
        } else {
          error = "called in wrong state: " + before;
        }
      }
      if (error == null) {
        signalingState = after;
        localDescription = new SessionDescription(sdp.type, withCandidate(sdp.description));
        gather = !gathered;
        gathered = true;
      }
    }
    if (error != null) {
      sdpObserver.onSetFailure("Failed to set local description: " + error);
      return;
    }
    if (after != before) {
      observer.onSignalingChange(after);
    }
    sdpObserver.onSetSuccess();
    if (gather) {
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      // A single fixed loopback candidate is reported, and only for the first local description
      // set; the SDK gathers candidates from real network interfaces and can report several.
      observer.onIceCandidate(new IceCandidate("0", 0, HOST_CANDIDATE));
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }
    if (offerer != null) {
      connectIfReady(offerer, this);
    }
  }

  private void applyRemote(SdpObserver sdpObserver, SessionDescription sdp) {
    SignalingState before;
    SignalingState after = null;
    PeerConnection peer = null;
    List<RtpReceiver> added = List.of();
    String error;
    synchronized (LOCK) {
      before = signalingState;
      error = check(sdp);
      if (error == null) {
        peer = OPEN_PEERS.get(peerIdOf(sdp.description));
        if (sdp.type == SessionDescription.Type.OFFER) {
          if (before != SignalingState.STABLE && before != SignalingState.HAVE_REMOTE_OFFER) {
            error = "called in wrong state: " + before;
          } else if (peer == null || peer == this || peer.closed) {
            error = "the offerer of this offer is unknown or closed";
          } else if (remote != null && remote != peer) {
            error = "this PeerConnection already answers another offerer";
          } else {
            after = SignalingState.HAVE_REMOTE_OFFER;
          }
        } else if (before != SignalingState.HAVE_LOCAL_OFFER) {
          error = "called in wrong state: " + before;
        } else if (peer == null || peer.closed || peer.remote != this) {
          error = "the answerer is unknown, closed or answering another offer";
        } else {
          after = SignalingState.STABLE;
        }
      }
      if (error == null) {
        remote = peer;
        remoteDescription = sdp;
        signalingState = after;
        added = receiveTracks(peer);
      }
    }
    if (error != null) {
      sdpObserver.onSetFailure("Failed to set remote description: " + error);
      return;
    }
    if (after != before) {
      observer.onSignalingChange(after);
    }
    Set<MediaStream> streams = new LinkedHashSet<>();
    for (RtpReceiver receiver : added) {
      streams.addAll(Arrays.asList(receiver.streams()));
    }
    streams.forEach(observer::onAddStream);
    for (RtpReceiver receiver : added) {
      observer.onAddTrack(receiver, receiver.streams());
    }
    sdpObserver.onSetSuccess();
    if (sdp.type == SessionDescription.Type.ANSWER) {
      connectIfReady(this, peer);
    }
  }

  /** Under LOCK: null if sdp may be applied as far as its form goes, otherwise why not. */
  private String check(SessionDescription sdp) {
    if (closed) {
      return "PeerConnection is closed";
    }
    if (sdp == null || sdp.type == null || sdp.description == null) {
      return "SessionDescription is NULL";
    }
    // Provisional answers are refused here, while the SDK accepts PRANSWER and moves to a
    // HAVE_LOCAL_PRANSWER or HAVE_REMOTE_PRANSWER state.
    if (sdp.type == SessionDescription.Type.PRANSWER) {
      return "PRANSWER is not supported";
    }
    if (peerIdOf(sdp.description) == null) {
      return "failed to parse SessionDescription: " + sdp.description;
    }
    return null;
  }

  /** Under LOCK: receivers for the peer's tracks not yet received, with their streams. */
  private List<RtpReceiver> receiveTracks(PeerConnection peer) {
    List<RtpReceiver> added = new ArrayList<>();
    Map<String, MediaStream> streams = new LinkedHashMap<>();
    for (RtpSender sender : peer.senders) {
      if (receivers.stream().anyMatch(receiver -> receiver.sourceTrack() == sender.videoTrack())) {
        continue;
      }
      VideoTrack track = new VideoTrack(sender.track().id());
      MediaStream[] trackStreams = sender.streamIds().stream()
          .map(id -> streams.computeIfAbsent(id, MediaStream::new))
          .toArray(MediaStream[]::new);
      for (MediaStream stream : trackStreams) {
        stream.videoTracks.add(track);
      }
      RtpReceiver receiver = new RtpReceiver(track, sender.videoTrack(), trackStreams);
      receivers.add(receiver);
      added.add(receiver);
    }
    return added;
  }

  /** Connects the pair once the offerer has the answer and the answerer has set it locally. */
  private static void connectIfReady(PeerConnection offerer, PeerConnection answerer) {
    synchronized (LOCK) {
      boolean ready = !offerer.closed && !answerer.closed && !offerer.connected
          && offerer.remote == answerer && answerer.remote == offerer
          && offerer.remoteDescription != null
          && offerer.remoteDescription.type == SessionDescription.Type.ANSWER
          && answerer.localDescription != null
          && answerer.localDescription.type == SessionDescription.Type.ANSWER;
      if (!ready) {
        return;
      }
      offerer.connected = true;
      answerer.connected = true;
      offerer.post(offerer::onConnected);
      answerer.post(answerer::onConnected);
      for (DataChannel channel : offerer.localChannels) {
        offerer.pairChannel(channel, answerer);
      }
      for (DataChannel channel : answerer.localChannels) {
        answerer.pairChannel(channel, offerer);
      }
    }
  }

  /** Under LOCK: gives the peer a channel paired with this side's channel. */
  private void pairChannel(DataChannel channel, PeerConnection peer) {
    if (channel.state() != DataChannel.State.CONNECTING) {
      return;
    }
    DataChannel pair = new DataChannel(peer, channel.label(), channel.id());
    channel.pairWith(pair);
    pair.pairWith(channel);
    peer.remoteChannels.add(pair);
    peer.post(() -> peer.receiveChannel(pair, channel));
  }

  /** On this side's thread: opens the paired channel, announces it, then opens the origin. */
  private void receiveChannel(DataChannel channel, DataChannel origin) {
    if (channel.open()) {
      observer.onDataChannel(channel);
      origin.postOpen();
    }
  }

  private void onConnected() {
    // CHECKING and CONNECTED follow each other at once with no connectivity checks; in the SDK the
    // checks take time and can end in FAILED.
    if (!changeIce(IceConnectionState.CHECKING) || !changeIce(IceConnectionState.CONNECTED)) {
      return;
    }
    synchronized (LOCK) {
      if (connected) {
        receivers.forEach(RtpReceiver::startFeed);
      }
    }
  }

  private void onPeerClosed() {
    synchronized (LOCK) {
      if (closed || (iceConnectionState != IceConnectionState.CHECKING
          && iceConnectionState != IceConnectionState.CONNECTED
          && iceConnectionState != IceConnectionState.COMPLETED)) {
        return;
      }
      // The peer's close reaches this side at once here, while the SDK's ICE reports DISCONNECTED
      // only after it has heard nothing from the peer for a while.
      iceConnectionState = IceConnectionState.DISCONNECTED;
    }
    notifyIce(IceConnectionState.DISCONNECTED);
  }

  /** On this side's thread: false (and nothing told) if the connection is closed. */
  private boolean changeIce(IceConnectionState state) {
    synchronized (LOCK) {
      if (closed) {
        return false;
      }
      iceConnectionState = state;
    }
    notifyIce(state);
    return true;
  }

  private void notifyIce(IceConnectionState state) {
    observer.onIceConnectionChange(state);
    observer.onStandardizedIceConnectionChange(state);
    // The connection state follows the ICE state one to one here, while the SDK derives it from
    // both the ICE and the DTLS transport states.
    observer.onConnectionChange(switch (state) {
      case NEW -> PeerConnectionState.NEW;
      case CHECKING -> PeerConnectionState.CONNECTING;
      case CONNECTED, COMPLETED -> PeerConnectionState.CONNECTED;
      case FAILED -> PeerConnectionState.FAILED;
      case DISCONNECTED -> PeerConnectionState.DISCONNECTED;
      case CLOSED -> PeerConnectionState.CLOSED;
    });
  }

  /** Under LOCK. */
  private String buildSdp(SessionDescription.Type type) {
    StringBuilder sdp = new StringBuilder();
    line(sdp, "v=0");
    line(sdp, "o=- " + sessionId + " " + ++sdpVersion + " IN IP4 127.0.0.1");
    line(sdp, "s=-");
    line(sdp, "t=0 0");
    line(sdp, PEER_LINE + peerId);
    int mid = 0;
    boolean answer = type == SessionDescription.Type.ANSWER;
    if (answer) {
      for (RtpReceiver receiver : receivers) {
        videoSection(sdp, mid++, "recvonly", null);
      }
    }
    for (RtpSender sender : senders) {
      String stream = sender.streamIds().isEmpty() ? "-" : sender.streamIds().get(0);
      videoSection(sdp, mid++, "sendonly", stream + " " + sender.track().id());
    }
    if (!localChannels.isEmpty()
        || (answer && remoteDescription.description.contains("m=application"))) {
      line(sdp, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel");
      line(sdp, "c=IN IP4 0.0.0.0");
      line(sdp, "a=mid:" + mid);
      line(sdp, "a=sctp-port:5000");
    }
    return sdp.toString();
  }

  private static void videoSection(StringBuilder sdp, int mid, String direction, String msid) {
    line(sdp, "m=video 9 UDP/TLS/RTP/SAVPF 96");
    line(sdp, "c=IN IP4 0.0.0.0");
    line(sdp, "a=mid:" + mid);
    line(sdp, "a=" + direction);
    if (msid != null) {
      line(sdp, "a=msid:" + msid);
    }
    line(sdp, "a=rtpmap:96 VP8/90000");
  }

  private static void line(StringBuilder sdp, String text) {
    sdp.append(text).append("\r\n");
  }

  /** The description with the host candidate added to its first media section. */
  private static String withCandidate(String description) {
    String candidateLine = "a=" + HOST_CANDIDATE;
    int mid = description.indexOf("a=mid:");
    if (mid < 0 || description.contains(candidateLine)) {
      return description;
    }
    int end = description.indexOf('\n', mid);
    if (end < 0) {
      return description + "\r\n" + candidateLine + "\r\n";
    }
    return description.substring(0, end + 1) + candidateLine + "\r\n" + description.substring(end + 1);
  }

  /** The peer id an SDP text carries; null unless it has v=0 first, o=, s= and the id line. */
  private static String peerIdOf(String description) {
    String[] lines = description.split("\r?\n");
    if (!lines[0].equals("v=0")) {
      return null;
    }
    boolean origin = false;
    boolean name = false;
    String id = null;
    for (String line : lines) {
      origin |= line.startsWith("o=");
      name |= line.startsWith("s=");
      if (line.startsWith(PEER_LINE)) {
        id = line.substring(PEER_LINE.length()).trim();
      }
    }
    return origin && name && id != null && !id.isEmpty() ? id : null;
  }
}
