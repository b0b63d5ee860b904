/*
 * Menu click that queues HostTask mode 0 on the active file transfer's executor, if there is one;
 * it always reports the click as handled.
 */
package app.remote;

import android.view.MenuItem;

import com.quaderix.aynaremote.HostService;

public final class HostMenuListener implements MenuItem.OnMenuItemClickListener {
    @Override public boolean onMenuItemClick(MenuItem item) { if(HostService.fileTransfer!=null){FileTransfer transfer=HostService.fileTransfer;transfer.executor.execute(new HostTask(transfer, 0));} return true; }
}
