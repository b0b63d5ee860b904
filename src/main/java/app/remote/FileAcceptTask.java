/*
 * Answers an incoming file offer on the transfer executor once it has been accepted or declined.
 * On acceptance it keeps a partial file and a metadata file named after the offer id in an
 * app-private folder, checks that any earlier partial belongs to the same name, size and hash, and
 * replies with an accept carrying the byte offset to resume from. It leaves the part file,
 * received count, append stream and current offer on the session, and the binary-chunk handler
 * writes through them.
 */
package app.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class FileAcceptTask implements Runnable {
  public final FileTransfer session;
  public final Boolean accepted;
  public final String offerId;
  public final String fileName;
  public final long fileSize;
  public final String sha256;

  public FileAcceptTask(FileTransfer fileTransfer, Boolean accepted, String offerId, String fileName,
      long fileSize, String sha256) {
    this.session = fileTransfer;
    this.accepted = accepted;
    this.offerId = offerId;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.sha256 = sha256;
  }

  @Override
  public final void run() {
    Boolean accepted = this.accepted;
    String name = this.fileName;
    long size = this.fileSize;
    String hash = this.sha256;
    FileTransfer fileTransfer = this.session;
    StatusReporter statusReporter = fileTransfer.statusReporter;
    String id = this.offerId;
    try {
      if (accepted.booleanValue()) {
        File dir = new File(fileTransfer.context.getFilesDir(), "AynaRemotePartial");
        dir.mkdirs();
        File partFile = new File(dir, id + ".part");
        File metaFile = new File(dir, id + ".json");
        // Canonical paths catch an id with separators or dot segments that would place either file
        // outside the folder.
        if (!isInside(dir, partFile) || !isInside(dir, metaFile)) {
          fileTransfer.sendJson(new JSONObject().put("op", "reject").put("id", id));
          return;
        }
        fileTransfer.partFile = partFile;
        JSONObject meta = new JSONObject().put("name", name).put("size", size).put("sha256", hash);
        // Resume a partial download only if its stored metadata matches this offer.
        if (metaFile.exists()) {
          byte[] bytes = new byte[(int) metaFile.length()];
          try (FileInputStream fileInputStream = new FileInputStream(metaFile)) {
            fileInputStream.read(bytes);
          }
          // Both sides are parsed and re-serialized so they compare in the same JSON form; any
          // difference in name, size or hash rejects instead of appending to an unrelated partial.
          if (!new JSONObject(new String(bytes, StandardCharsets.UTF_8)).toString().equals(meta.toString())) {
            fileTransfer.sendJson(new JSONObject().put("op", "reject").put("id", id));
            return;
          }
        } else {
          try (FileOutputStream fileOutputStream = new FileOutputStream(metaFile)) {
            fileOutputStream.write(meta.toString().getBytes(StandardCharsets.UTF_8));
          }
        }
        // The existing partial length becomes the resume offset; for example, 4096 bytes on disk
        // for a 10000-byte offer yields an accept with offset 4096.
        long length = fileTransfer.partFile.exists() ? fileTransfer.partFile.length() : 0L;
        fileTransfer.receivedBytes = length;
        if (length > size) {
          fileTransfer.sendJson(new JSONObject().put("op", "reject").put("id", id));
          return;
        }
        // Append mode makes new chunks continue after the bytes already on disk.
        fileTransfer.outputStream = new FileOutputStream(fileTransfer.partFile, true);
        fileTransfer.incomingOffer = meta.put("id", id);
        fileTransfer.sendJson(
            new JSONObject().put("op", "accept").put("id", id).put("offset", fileTransfer.receivedBytes));
        statusReporter.log("Dosya alınıyor: " + name + " (" + fileTransfer.receivedBytes + "/" + size + ")");
        // When the partial already holds every byte, no further chunk will arrive to trigger
        // completion, so saveReceivedFile is called here.
        if (fileTransfer.receivedBytes == size) {
          fileTransfer.saveReceivedFile();
        }
      } else {
        fileTransfer.sendJson(new JSONObject().put("op", "reject").put("id", id));
      }
    } catch (Exception e) {
      statusReporter.log("Dosya kabul edilemedi: " + e.getMessage());
    }
  }

  /**
   * The trailing separator stops a sibling folder whose name merely starts with the same text from
   * passing the prefix check.
   */
  private static boolean isInside(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(base);
  }
}
