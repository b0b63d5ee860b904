package com.quaderix.aynaremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShareTest extends AppTestBase {
    @Test public void viewerSeesTheSharedScreen() {
        MainActivity host = main();
        share(host);
        ViewerActivity viewer = connect(host);
        waitFor(() -> viewer.frameCount > 0, 10);
        assertEquals(host.getResources().getDisplayMetrics().widthPixels, viewer.videoWidth);
        assertTrue(viewer.fileRow.isShown());
    }
}
