// Stands in for the WebRTC Android SDK's DataChannel. A channel made with createDataChannel is
// paired, once its PeerConnection connects, with a channel of the same label and id on the other
// peer (which that peer's observer gets through onDataChannel); both then turn OPEN. send() copies
// the bytes and delivers them, binary flag kept, to the paired channel's observer on that peer's
// signaling thread; bufferedAmount() counts bytes sent and not yet delivered. close() closes this
// channel and its pair. Observer callbacks run on the owning factory's signaling thread.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmitTimeMs = -1;
    public int maxRetransmits = -1;
    public String protocol = "";
    public boolean negotiated;
    public int id = -1;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  private final PeerConnection owner;
  private final String label;
  private final int id;
  private final AtomicReference<State> state = new AtomicReference<>(State.CONNECTING);
  private final AtomicLong bufferedAmount = new AtomicLong();
  private volatile Observer observer;
  private volatile DataChannel pair;

  DataChannel(PeerConnection owner, String label, int id) {
    this.owner = owner;
    this.label = label;
    this.id = id;
  }

  public String label() {
    return label;
  }

  public int id() {
    return id;
  }

  public State state() {
    return state.get();
  }

  public long bufferedAmount() {
    return bufferedAmount.get();
  }

  /** Sets the one observer, replacing any earlier one. */
  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public void unregisterObserver() {
    observer = null;
  }

  /** False if the channel is not OPEN (nothing is sent then). */
  public boolean send(Buffer buffer) {
    DataChannel target = pair;
    if (state.get() != State.OPEN || target == null) {
      return false;
    }
    ByteBuffer source = buffer.data.duplicate();
    byte[] bytes = new byte[source.remaining()];
    source.get(bytes);
    boolean binary = buffer.binary;
    bufferedAmount.addAndGet(bytes.length);
    boolean queued = target.owner.post(() -> {
      try {
        target.receive(bytes, binary);
      } finally {
        delivered(bytes.length);
      }
    });
    if (!queued) {
      bufferedAmount.addAndGet(-bytes.length);
    }
    return queued;
  }

  /** Closes this channel and its pair; the observers of both are told. */
  public void close() {
    DataChannel target;
    synchronized (PeerConnection.LOCK) {
      if (state.getAndSet(State.CLOSED) == State.CLOSED) {
        return;
      }
      target = pair;
    }
    owner.post(this::notifyState);
    if (target != null) {
      target.owner.post(target::closedByPair);
    }
  }

  /** Releases the channel after close; a plain Java channel has nothing beyond what close ends. */
  public void dispose() {
    close();
  }

  void pairWith(DataChannel other) {
    pair = other;
  }

  /** Opens the channel on its owner's signaling thread. */
  void postOpen() {
    owner.post(this::open);
  }

  /** CONNECTING to OPEN, on the owner's signaling thread; false if the channel was closed first. */
  boolean open() {
    if (!state.compareAndSet(State.CONNECTING, State.OPEN)) {
      return false;
    }
    notifyState();
    return true;
  }

  private void closedByPair() {
    if (state.getAndSet(State.CLOSED) != State.CLOSED) {
      notifyState();
    }
  }

  private void receive(byte[] bytes, boolean binary) {
    Observer current = observer;
    if (state.get() == State.OPEN && current != null) {
      current.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
    }
  }

  // Runs on the receiving side's thread; the sender's observer hears of it on its own thread.
  private void delivered(long bytes) {
    long previous = bufferedAmount.getAndAdd(-bytes);
    owner.post(() -> {
      Observer current = observer;
      if (current != null) {
        current.onBufferedAmountChange(previous);
      }
    });
  }

  private void notifyState() {
    Observer current = observer;
    if (current != null) {
      current.onStateChange();
    }
  }
}
