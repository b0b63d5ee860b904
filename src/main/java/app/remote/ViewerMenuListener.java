/*
 * Menu handler for the viewer screen whose action code selects the effect: fullscreen, scaling
 * mode, picking a file to send, a transfer action through HostTask, disconnecting, showing or
 * hiding the text input row, or a help dialog for the touch controls. Every branch returns true to
 * mark the click as handled.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quaderix.aynaremote.ViewerActivity;

import org.webrtc.RendererCommon;

public final class ViewerMenuListener implements MenuItem.OnMenuItemClickListener {
  public final int action;
  public final ViewerActivity viewer;

  public ViewerMenuListener(ViewerActivity viewerActivity, int action) {
    this.action = action;
    this.viewer = viewerActivity;
  }

  @Override
  public final boolean onMenuItemClick(MenuItem menuItem) {
    ViewerActivity viewerActivity = this.viewer;
    switch (this.action) {
      case 0: {
        viewerActivity.toggleFullscreen();
        return true;
      }
      case 1: {
        // Flips between aspect fit and aspect fill; the renderer gets the mode matching the new
        // flag, then the layout is recomputed for it.
        boolean wasFill = viewerActivity.scaleFill;
        viewerActivity.scaleFill = !wasFill;
        viewerActivity.videoRenderer.setScalingType(wasFill ? RendererCommon.ScalingType.SCALE_ASPECT_FIT
            : RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        viewerActivity.updateVideoLayout();
        return true;
      }
      case 2: {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Any MIME type is allowed, and CATEGORY_OPENABLE limits the picker to documents that can
        // be opened as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picked file returns under request code 102.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        viewerActivity.startActivityForResult(intent, 102);
        return true;
      }
      case 3: {
        FileTransfer fileTransfer = viewerActivity.fileTransfer;
        // Does nothing while the viewer has no file transfer.
        if (fileTransfer != null) {
          fileTransfer.executor.execute(new HostTask(fileTransfer, 0));
        }
        return true;
      }
      case 4: {
        viewerActivity.disconnect();
        return true;
      }
      case 5: {
        // The row toggles between shown and removed.
        boolean show = viewerActivity.textRow.getVisibility() != View.VISIBLE;
        viewerActivity.textRow.setVisibility(show ? View.VISIBLE : View.GONE);
        // Showing the row focuses the chat input and raises the keyboard; hiding it dismisses the
        // keyboard and gives focus back to the video renderer.
        if (show) {
          viewerActivity.chatInput.requestFocus();
          ((InputMethodManager) viewerActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
              .showSoftInput(viewerActivity.chatInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
          ((InputMethodManager) viewerActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
              .hideSoftInputFromWindow(viewerActivity.chatInput.getWindowToken(), 0);
          viewerActivity.videoRenderer.requestFocus();
        }
        return true;
      }
      // Any code above 5 shows the help dialog.
      default: {
        new AlertDialog.Builder(viewerActivity).setTitle("Fare ve klavye")
            .setMessage("Tek dokun: sol tık. Basılı tutup sürükle: sürükleme. İki parmakla kaydır: tekerlek. Menüden klavyeyi açıp Türkçe metin gönderebilirsiniz. Bağlı fiziksel klavye de uzak cihaza tuş gönderebilir.")
            .setPositiveButton("Anladım", null).show();
        return true;
      }
    }
  }
}
