/*
 * Connects a WebRTC data channel to a FileTransfer. When the channel reports CLOSED, it closes any
 * open receive stream and clears incomingOffer and the channel. pendingOffer and the part file are
 * kept, so the transfer can resume. Each message's bytes are copied out and queued on the
 * transfer's single-thread executor.
 */
package app.remote;

import java.io.FileOutputStream;

import org.webrtc.DataChannel;

public final class TransferChannelObserver implements DataChannel.Observer {
    public final FileTransfer transfer;
    public final DataChannel channel;

    public TransferChannelObserver(FileTransfer transfer, DataChannel channel) {
        this.transfer = transfer;
        this.channel = channel;
    }

    @Override
    public void onBufferedAmountChange(long previous) {}

    @Override
    public void onStateChange() {
        if (channel.state() == DataChannel.State.CLOSED) {
            try {
                FileOutputStream output = transfer.outputStream;
                if (output != null) output.close();
            } catch (Exception ignored) {
            }
            transfer.outputStream = null;
            transfer.incomingOffer = null;
            transfer.channel = null;
            transfer.statusReporter.log("Dosya bağlantısı kesildi · aktarım sürdürülebilir");
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer message) {
        byte[] bytes = new byte[message.data.remaining()];
        message.data.get(bytes);
        transfer.executor.execute(new WebRtcDispatchTask(this, message, bytes, 0));
    }
}
