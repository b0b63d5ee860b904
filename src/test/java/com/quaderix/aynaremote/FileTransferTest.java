/*
 * Drives file transfers end to end between a sharing host and a connected viewer, and checks
 * FileTransfer's name cleaning and offer checks directly. Helpers write seeded random bytes into
 * the cache, answer the file picker's request with one of those files, press a button of the
 * "Gelen dosya" dialog, and read back what reached Downloads through the media store's content
 * provider. Each transfer test runs share, then connect, then alternates "Dosya gönder" on one
 * side with a decision on the other. Progress is awaited through the "fileState" status preference
 * or the viewer's transferStatusText.
 */
package com.quaderix.aynaremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.remote.FileTransfer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class FileTransferTest extends AppTestBase {
    /**
     * Files.write replaces any earlier content under the same name, so a test can overwrite a
     * source file in place, as the resume test does to put the full video back.
     */
    static File file(String name, byte[] bytes) throws IOException { return Files.write(new File(app().getCacheDir(), name).toPath(), bytes).toFile(); }

    /**
     * Random is seeded with the size, so a given size always yields the same bytes and each size
     * used here gives different content.
     */
    static byte[] bytes(int size) { byte[] bytes = new byte[size]; new Random(size).nextBytes(bytes); return bytes; }

    /** The file picker answers request 102 with this file. */
    static void pick(Activity activity, File file) {
        // The picker request is polled for rather than read at once, because the click alone may
        // not have started it yet.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A file Uri in the result data plays the picked document, answered with RESULT_OK against
        // the request's own intent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** What the device's Downloads hold under this name, or null. */
    static byte[] saved(String name) throws IOException {
        // Downloads are searched by display name and the "_data" column gives the path whose bytes
        // are read; with no matching row moveToFirst is false and null comes back, which the
        // assertNull checks rely on.
        try (Cursor row = app().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, "_display_name = ?", new String[]{name}, null)) {
            return row.moveToFirst() ? Files.readAllBytes(new File(row.getString(row.getColumnIndexOrThrow("_data"))).toPath()) : null;
        }
    }

    /**
     * button is an AlertDialog button constant: BUTTON_POSITIVE accepts the incoming file,
     * BUTTON_NEGATIVE refuses it.
     */
    static void answerIncoming(int button) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Gelen dosya".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Clearing the latest dialog keeps the next wait from matching this already answered one.
        ShadowAlertDialog.reset();
    }

    /**
     * Empty when the "status" preferences hold no "fileState" yet.
     */
    static String fileState() { return app().getSharedPreferences("status", Context.MODE_PRIVATE).getString("fileState", ""); }

    @Test public void filesGoBothWaysAndOnlyWhatIsAcceptedAndIntactIsSaved() throws Exception {
        MainActivity host = main();
        share(host);
        ViewerActivity viewer = connect(host);
        // Sizes 300,000 and 200,000 give different seeds and so different contents.
        byte[] slides = bytes(300_000), report = bytes(200_000);
        click(host, "Dosya gönder");
        pick(host, file("sunum.bin", slides));
        answerIncoming(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> fileState().equals("Dosya gönderildi: sunum.bin"), 20);
        assertArrayEquals(slides, saved("sunum.bin"));
        click(viewer, "Dosya gönder");
        pick(viewer, file("rapor.bin", report));
        // On the host, an incoming offer is first recorded in the "fileOffer" preference, and only
        // then is the accept button tapped.
        waitFor(() -> !app().getSharedPreferences("status", Context.MODE_PRIVATE).getString("fileOffer", "").isEmpty(), 10);
        click(host, "Gelen dosyayı kabul et");
        waitFor(() -> viewer.transferStatusText.getText().toString().equals("Dosya gönderildi: rapor.bin"), 20);
        assertArrayEquals(report, saved("rapor.bin"));
        // A refused file leaves nothing; a file changed after it was offered fails its SHA-256.
        click(host, "Dosya gönder");
        pick(host, file("red.bin", bytes(1000)));
        answerIncoming(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> fileState().equals("Dosya reddedildi"), 10);
        File changed = file("degisen.bin", bytes(5000));
        click(host, "Dosya gönder");
        pick(host, changed);
        // The source is swapped for 5,000 zero bytes after the offer is announced and before it is
        // accepted, so the size still matches and only the SHA-256 check can catch it.
        waitFor(() -> fileState().startsWith("Dosya kabulü bekleniyor"), 10);
        Files.write(changed.toPath(), new byte[5000]);
        answerIncoming(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> viewer.transferStatusText.getText().toString().equals("Dosya doğrulaması başarısız"), 10);
        assertNull(saved("red.bin"));
        assertNull(saved("degisen.bin"));
        // After a failed verification there is no partial transfer left to continue.
        click(viewer, "Aktarıma devam");
        waitFor(() -> viewer.transferStatusText.getText().toString().equals("Devam edilecek dosya aktarımı yok"), 5);
    }

    @Test public void brokenTransferResumesFromTheReceivedPart() throws Exception {
        MainActivity host = main();
        HostService service = share(host);
        ViewerActivity viewer = viewer(host.roomCode);
        // The timed allow is what lets the later reconnect reach "Bağlı" without answering another
        // request dialog.
        choose(host, "7 gün izin ver");
        waitFor(() -> viewer.statusText.getText().toString().equals("Bağlı"), 30);
        byte[] video = bytes(400_000);
        File source = file("video.bin", video);
        click(host, "Dosya gönder");
        pick(host, source);
        // The source breaks off after 150,000 bytes, then the viewer leaves.
        waitFor(() -> fileState().startsWith("Dosya kabulü bekleniyor"), 10);
        // The file is cut to 150,000 of its 400,000 bytes after the offer, so the receiver stops
        // at that count.
        Files.write(source.toPath(), java.util.Arrays.copyOf(video, 150_000));
        answerIncoming(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> viewer.fileTransfer.receivedBytes == 150_000, 10);
        click(viewer, "Kes");
        awaitStop(service);
        // Puts the full 400,000 bytes back under the same name before sharing again.
        file("video.bin", video);
        share(host);
        click(viewer, "Bağlan");
        waitFor(() -> viewer.statusText.getText().toString().equals("Bağlı"), 30);
        click(host, "Dosya aktarımına devam");
        answerIncoming(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> fileState().equals("Dosya gönderildi: video.bin"), 20);
        // The saved file must equal all 400,000 original bytes.
        assertArrayEquals(video, saved("video.bin"));
    }

    @Test public void namesAreCleanedAndOnlyWellFormedOffersAreShown() throws Exception {
        // Worked example: "..\\a/b:c.txt " keeps only what follows the last separator, turns ':'
        // into '_' and drops the trailing space, giving "b_c.txt"; "/.. " leaves no usable name
        // and throws.
        assertEquals("b_c.txt", FileTransfer.sanitizeFileName("..\\a/b:c.txt "));
        assertThrows(IllegalArgumentException.class, () -> FileTransfer.sanitizeFileName("/.. "));
        ArrayList<String> shown = new ArrayList<>();
        // The first callback records "name size" for each offer shown; the second one ignores
        // everything.
        FileTransfer transfer = new FileTransfer((ContextWrapper) app(), "test", (name, size, decision) -> shown.add(name + " " + size), message -> {});
        JSONObject offer = new JSONObject().put("op", "offer").put("id", "0123456789abcdef0123456789abcdef").put("name", "a.txt").put("size", 5).put("sha256", "ab".repeat(32));
        // Each variant breaks one field of the well-formed offer: an id with path characters, a
        // hash that is not 64 hex digits, and a size of 2,147,483,649, two past the int maximum.
        FileTransfer.handleMessage(transfer, new JSONObject(offer.toString()).put("id", "../x"));
        FileTransfer.handleMessage(transfer, new JSONObject(offer.toString()).put("sha256", "zz"));
        FileTransfer.handleMessage(transfer, new JSONObject(offer.toString()).put("size", 2147483649L));
        FileTransfer.handleMessage(transfer, offer);
        // Only the untouched offer may reach the callback.
        assertEquals(List.of("a.txt 5"), shown);
    }
}
