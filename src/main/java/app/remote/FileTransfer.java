/*
 * Sends and receives one file at a time over a WebRTC data channel, using JSON control messages
 * and binary chunks. The sender keeps its file description in pendingOffer and announces it with
 * sendOffer. handleMessage answers the peer's accept by streaming from the requested offset, and
 * answers complete by clearing pendingOffer and the saved job. On the receiving side, a checked
 * offer goes to offerCallback. Once the bytes are in partFile, saveReceivedFile verifies their
 * SHA-256 and copies them into Downloads/AynaRemote. TransferChannelObserver queues incoming
 * messages on the single-thread executor, so they are handled one at a time in arrival order.
 */
package app.remote;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

public final class FileTransfer {

    /**
     * Only the application context is stored, so this object holds no reference to the wrapper it
     * was given.
     */
    public final Context context;
    /**
     * Names the SharedPreferences file transfer_<id>, which holds the "job" entry removed on
     * completion.
     */
    public final String transferId;
    public final OfferCallback offerCallback;
    public final StatusReporter statusReporter;
    /**
     * One worker thread, so submitted tasks run strictly one after another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * volatile because the observer clears it on close while the executor thread reads it; null
     * means there is no usable channel.
     */
    public volatile DataChannel channel;
    /**
     * Outgoing offer holding id, name, size, sha256 and the source uri. It is non-null from
     * announcement until a matching complete arrives.
     */
    public JSONObject pendingOffer;
    /**
     * Offer being received; handleMessage ignores new offers while this is non-null.
     */
    public JSONObject incomingOffer;
    /**
     * Open stream into partFile while a file is received; closed by saveReceivedFile, or by the
     * observer when the channel closes.
     */
    public FileOutputStream outputStream;
    public File partFile;
    public long receivedBytes;

    public FileTransfer(ContextWrapper contextWrapper, String transferId, OfferCallback offerCallback, StatusReporter statusReporter) {
        this.context = contextWrapper.getApplicationContext();
        this.transferId = transferId;
        this.offerCallback = offerCallback;
        this.statusReporter = statusReporter;
    }

    public SharedPreferences transferPrefs() {
        return this.context.getSharedPreferences("transfer_" + this.transferId, Context.MODE_PRIVATE);
    }

    public void sendOffer() throws JSONException {
        // Copies only id, name, size and sha256, so the local uri never leaves the device. Throws
        // if pendingOffer is null or lacks a key, and sendJson throws if the channel is not open.
        sendJson(new JSONObject().put("op", "offer").put("id", this.pendingOffer.getString("id")).put("name", this.pendingOffer.getString("name")).put("size", this.pendingOffer.getLong("size")).put("sha256", this.pendingOffer.getString("sha256")));
        this.statusReporter.log("Dosya kabulü bekleniyor: " + this.pendingOffer.getString("name"));
    }

    /**
     * Keeps only the last path segment and replaces each character that is not a letter, digit,
     * underscore, dot, space, parenthesis or hyphen with '_'. It then strips leading and trailing
     * dots and spaces. For example, "..\\a/b:c.txt " becomes "../a/b:c.txt ", then "b:c.txt ",
     * then "b_c.txt". A result that is empty (e.g. from "...") or longer than 120 characters
     * throws IllegalArgumentException.
     */
    public static String sanitizeFileName(String name) {
        String path = name.replace('\\', '/');
        // Backslashes were already turned into '/'.
        String clean = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^\\p{L}\\p{N}_. ()-]", "_").replaceAll("^[. ]+|[. ]+$", "");
        if (clean.isEmpty() || clean.length() > 120) {
            throw new IllegalArgumentException("Geçersiz dosya adı");
        }
        return clean;
    }

    /**
     * Must run after all bytes are written. It closes outputStream first so that the hash covers
     * everything written. It then compares the lowercase hex digest of partFile with the offer's
     * sha256, which handleMessage already required to be lowercase hex.
     */
    public void saveReceivedFile() throws IOException, NoSuchAlgorithmException, JSONException {
        this.outputStream.close();
        this.outputStream = null;
        String id = this.incomingOffer.getString("id");
        String name = this.incomingOffer.getString("name");
        String expected = this.incomingOffer.getString("sha256");
        String actual;
        try (InputStream input = new FileInputStream(partFile)) {
            actual = computeSha256(input);
        }
        if (actual.equals(expected)) {
            // From Android 10 the file goes through MediaStore into the shared Downloads
            // collection; older versions copy it into the app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/AynaRemote");
                // IS_PENDING 1 keeps the entry hidden from other apps while it is written; it is
                // set back to 0 after the copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = this.context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IllegalStateException("İndirilenlere kaydedilemedi");
                }
                try (FileInputStream input = new FileInputStream(partFile);
                     OutputStream output = this.context.getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[65536];
                    while (true) {
                        int count = input.read(buffer);
                        if (count == -1) {
                            break;
                        }
                        output.write(buffer, 0, count);
                    }
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                this.context.getContentResolver().update(uri, values, null, null);
            } else {
                File directory = new File(this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "AynaRemote");
                directory.mkdirs();
                File output = new File(directory, name);
                // Name clashes get a counter prefix: if a.txt exists, 1-a.txt is tried, then
                // 2-a.txt, and so on.
                int collision = 1;
                while (output.exists()) {
                    output = new File(directory, collision + "-" + name);
                    collision++;
                }
                try (FileInputStream input = new FileInputStream(partFile);
                     OutputStream outputStream = new FileOutputStream(output)) {
                    byte[] buffer = new byte[65536];
                    while (true) {
                        int count = input.read(buffer);
                        if (count == -1) {
                            break;
                        }
                        outputStream.write(buffer, 0, count);
                    }
                }
            }
            // On success, the part file and its <id>.json companion in the same directory are
            // removed, and the receive slot is freed for a new offer.
            this.partFile.delete();
            new File(this.partFile.getParentFile(), id + ".json").delete();
            this.incomingOffer = null;
            // On the sending side, handleMessage's complete branch reacts to this message by
            // clearing pendingOffer and the saved job.
            sendJson(new JSONObject().put("op", "complete").put("id", id));
            this.statusReporter.log("Dosya İndirilenler/AynaRemote klasörüne kaydedildi: " + name);
            return;
        }
        // On a hash mismatch the part file is left in place and nothing is sent to the peer.
        this.statusReporter.log("Dosya doğrulaması başarısız");
        this.incomingOffer = null;
    }

    public void sendJson(JSONObject message) {
        sendBytes(message.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    public void sendBytes(byte[] data, boolean binary) {
        // The channel is read once into a local, so a concurrent clear by the observer cannot turn
        // into a NullPointerException between the check and the send.
        DataChannel dataChannel = this.channel;
        if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
            throw new IllegalStateException("Dosya bağlantısı kapalı");
        }
        // Binary chunks may be at most 16384 bytes and JSON text at most 4096 UTF-8 bytes; a send
        // the channel refuses also throws.
        if (data.length > (binary ? 16384 : 4096)) {
            throw new IllegalArgumentException("Büyük mesaj");
        }
        if (!dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), binary))) {
            throw new IllegalStateException("Gönderilemedi");
        }
    }

    /**
     * Handles one JSON message by its op field. Unknown ops, and messages that fail their checks,
     * are ignored without a reply.
     */
    public static void handleMessage(FileTransfer transfer, JSONObject offer) throws IOException, InterruptedException, JSONException {
        String op = offer.optString("op", "");
        if ("offer".equals(op)) {
            String id = offer.optString("id", "");
            String hash = offer.optString("sha256", "");
            long fileSize = offer.optLong("size", -1L);
            // The name is sanitized before the other checks, so an unusable name throws even when
            // the other fields are valid.
            String name = sanitizeFileName(offer.optString("name", ""));
            // Requires a 32-char lowercase hex id, a 64-char lowercase hex hash, a size from 0 to
            // 2147483648 bytes (2 GiB), and no receive in progress.
            if (id.matches("[a-f0-9]{32}") && hash.matches("[a-f0-9]{64}") && fileSize >= 0 && fileSize <= 2147483648L && transfer.incomingOffer == null) {
                transfer.offerCallback.onOffer(name, fileSize, new OfferDecisionHandler(transfer, id, name, fileSize, hash));
            }
        } else if ("accept".equals(op) && transfer.pendingOffer != null && transfer.pendingOffer.optString("id").equals(offer.optString("id"))) {
            long offset = offer.optLong("offset", -1L);
            if (offset >= 0 && offset <= transfer.pendingOffer.getLong("size")) {
                Uri uri = Uri.parse(transfer.pendingOffer.getString("uri"));
                long fileSize = transfer.pendingOffer.getLong("size");
                try (InputStream source = transfer.context.getContentResolver().openInputStream(uri)) {
                    if (source == null) {
                        throw new IllegalStateException("Kaynak dosya açılamadı");
                    }
                    long skippedAmount = offset;
                    // skip may move fewer bytes than asked, so it loops; a result of 0 or less
                    // means the offset cannot be reached.
                    while (skippedAmount > 0) {
                        long skipped = source.skip(skippedAmount);
                        if (skipped <= 0) {
                            throw new IllegalStateException("Dosyada devam noktası bulunamadı");
                        }
                        skippedAmount -= skipped;
                    }
                    byte[] buffer = new byte[16384];
                    long sentAmount = offset;
                    while (sentAmount < fileSize) {
                        // Each read asks for at most 16384 bytes and never past fileSize, matching
                        // sendBytes' binary limit. For example, with 20000 bytes left it asks for
                        // 16384 bytes, then 3616.
                        int readAmount = source.read(buffer, 0, (int) Math.min(16384, fileSize - sentAmount));
                        if (readAmount == -1) {
                            break;
                        }
                        // Wait while the channel's send buffer is over 1 MiB
                        while (transfer.channel != null && transfer.channel.bufferedAmount() > 1048576) {
                            Thread.sleep(20);
                        }
                        // A new array sized to readAmount is sent, so a short final read carries
                        // no stale bytes from the end of buffer.
                        byte[] copy = new byte[readAmount];
                        System.arraycopy(buffer, 0, copy, 0, readAmount);
                        transfer.sendBytes(copy, true);
                        sentAmount += readAmount;
                        // Logs about once per MiB. The test is true when sentAmount has just
                        // passed a multiple of 1048576, since each step is at most 16384: 1048576
                        // gives remainder 0 and logs, while 1064960 gives 16384 and does not.
                        if (sentAmount % 1048576 < 16384) {
                            transfer.statusReporter.log("Dosya gönderiliyor: " + sentAmount + "/" + fileSize);
                        }
                    }
                    // Reached also when the source ends early. pendingOffer stays set until a
                    // complete with the same id arrives.
                    transfer.statusReporter.log("Dosya doğrulanıyor: " + transfer.pendingOffer.getString("name"));
                }
            }
        }
        else if ("reject".equals(op)) {
            // Only logs; pendingOffer and the saved job are kept.
            transfer.statusReporter.log("Dosya reddedildi");
        }
        else if ("complete".equals(op) && transfer.pendingOffer != null
                && transfer.pendingOffer.optString("id").equals(offer.optString("id"))) {
            transfer.statusReporter.log("Dosya gönderildi: " + transfer.pendingOffer.optString("name"));
            transfer.pendingOffer = null;
            // Removing "job" leaves nothing to resume for this transfer.
            transfer.transferPrefs().edit().remove("job").apply();
        }
    }

    /**
     * Reads the stream to its end in 1 MiB blocks and returns 64 lowercase hex characters. A null
     * stream throws IllegalStateException, and closing the stream is left to the caller.
     */
    public static String computeSha256(InputStream input) throws IOException, NoSuchAlgorithmException {
        if (input == null) {
            throw new IllegalStateException("Dosya açılamadı");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1048576];
        while (true) {
            int count = input.read(buffer);
            if (count == -1) {
                return toHex(digest.digest());
            }
            digest.update(buffer, 0, count);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) {
            // value & 255 maps a signed byte into 0..255, so -1 prints as "ff"; Locale.ROOT keeps
            // the digits ASCII.
            hex.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return hex.toString();
    }
}
