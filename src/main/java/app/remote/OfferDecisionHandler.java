/*
 * Turns a yes or no for an incoming file offer into a FileAcceptTask, carrying the offer's id,
 * name, size and hash, queued on the session's executor.
 */
package app.remote;

import java.util.function.Consumer;

public final class OfferDecisionHandler implements Consumer {
  public final FileTransfer session;
  public final String offerId;
  public final String fileName;
  public final long fileSize;
  public final String sha256;

  public OfferDecisionHandler(FileTransfer fileTransfer, String offerId, String fileName, long fileSize,
      String sha256) {
    this.session = fileTransfer;
    this.offerId = offerId;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.sha256 = sha256;
  }

  @Override
  public final void accept(Object value) {
    // The raw Consumer receives Object, so a value that is not a Boolean fails this cast.
    Boolean accepted = (Boolean) value;
    FileTransfer fileTransfer = this.session;
    fileTransfer.executor.execute(new FileAcceptTask(fileTransfer, accepted, this.offerId, this.fileName,
        this.fileSize, this.sha256));
  }
}
