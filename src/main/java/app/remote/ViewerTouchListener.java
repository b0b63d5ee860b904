package app.remote;

import android.view.MotionEvent;
import android.view.View;

import com.quaderix.aynaremote.ViewerActivity;

public final class ViewerTouchListener implements View.OnTouchListener {

    public final ViewerActivity activity;

    public ViewerTouchListener(ViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On ACTION_DOWN, focus moves to the view.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            v.requestFocus();
        }
        // Two fingers: release any held button and turn vertical drags into wheel steps
        if (event.getPointerCount() >= 2) {
            // A held button is released before scrolling, so a second finger never turns into a
            // drag.
            if (this.activity.pointerDown) {
                this.activity.sendMouse("up", event.getX(), event.getY(), v, 0);
                this.activity.pointerDown = false;
            }
            // lastWheelY holds the two-finger midpoint Y of the last wheel step, and 0 means none
            // yet. Once the midpoint has moved 12 px or more from it, 120 or -120 is sent.
            float y = (event.getY(0) + event.getY(1)) / 2.0f;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && this.activity.lastWheelY != 0.0f && Math.abs(y - this.activity.lastWheelY) >= 12.0f) {
                this.activity.sendMouse("wheel", event.getX(), event.getY(), v, y > this.activity.lastWheelY ? 120 : -120);
                this.activity.lastWheelY = y;
            }
            if (this.activity.lastWheelY == 0.0f) this.activity.lastWheelY = y;
            return true;
        }
        // Reset so the next two-finger gesture starts without a stale midpoint.
        this.activity.lastWheelY = 0.0f;
        // DOWN maps to 1, UP to 2 and MOVE to 3. Every other action, including cancel and extra
        // pointers, is dropped.
        int action = event.getActionMasked() == MotionEvent.ACTION_DOWN ? 1 : event.getActionMasked() == MotionEvent.ACTION_UP ? 2 : event.getActionMasked() == MotionEvent.ACTION_MOVE ? 3 : 0;
        if (action == 0) {
            return true;
        }
        // pointerDown stays true through down and move and is cleared only by up.
        this.activity.pointerDown = action != 2;
        this.activity.sendMouse(action == 1 ? "down" : action == 2 ? "up" : "move", event.getX(), event.getY(), v, 0);
        return true;
    }
}
