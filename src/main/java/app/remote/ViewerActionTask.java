package app.remote;

import com.quaderix.aynaremote.ViewerActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The viewer's buttons. Where the view menu already has the same item, its listener does the work.
 */
public final class ViewerActionTask implements Runnable {
    public final ViewerActivity viewer;
    public final int action;
    public ViewerActionTask(ViewerActivity viewer, int action) {
        this.viewer = viewer;
        this.action = action;
    }
    @Override public void run() {
        switch (action) {
            case 0 -> new ViewerMenuListener(viewer, 2).onMenuItemClick(null);
            case 1 -> new ViewerMenuListener(viewer, 3).onMenuItemClick(null);
            case 2 -> viewer.updateVideoLayout();
            case 3 -> ViewerActivity.startViewing(viewer);
            case 4 -> {
                try { viewer.sendMessage(new JSONObject().put("type", "text").put("value", viewer.chatInput.getText().toString())); } catch (JSONException ignored) {}
                viewer.chatInput.setText("");
            }
            case 5 -> { new ViewerMenuListener(viewer, 4).onMenuItemClick(null); viewer.showStatus("Bağlantı kesildi"); }
            case 6 -> new ViewerMenuListener(viewer, 1).onMenuItemClick(null);
            default -> new ViewerMenuListener(viewer, 6).onMenuItemClick(null);
        }
    }
}
