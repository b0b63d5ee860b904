package com.quaderix.aynaremote;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.function.UnaryOperator;

import org.json.JSONObject;

/**
 * The accessibility service that "Dokunma iznini aç" leads to. While the user keeps it on,
 * HostService hands it the viewer's input messages and it performs them on this device: mouse
 * presses as taps and drags, the wheel as a short swipe, text and BackSpace in the focused field,
 * Escape as Back.
 */
public class TouchControlService extends AccessibilityService {
    public static volatile TouchControlService instance;
    private Path stroke;
    private long strokeStart;

    @Override protected void onServiceConnected() { instance = this; }
    @Override public boolean onUnbind(Intent intent) { instance = null; return super.onUnbind(intent); }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}

    /**
     * x and y are fractions of the screen, from 0 to 1.
     */
    public synchronized void perform(JSONObject message) {
        DisplayMetrics screen = getResources().getDisplayMetrics();
        float x = (float) message.optDouble("x", 0) * (screen.widthPixels - 1), y = (float) message.optDouble("y", 0) * (screen.heightPixels - 1);
        String action = message.optString("action");
        switch (message.optString("type")) {
            case "mouse" -> {
                if (action.equals("down")) { stroke = new Path(); stroke.moveTo(x, y); strokeStart = SystemClock.uptimeMillis(); }
                else if (action.equals("move") && stroke != null) stroke.lineTo(x, y);
                else if (action.equals("up") && stroke != null) { stroke.lineTo(x, y); release(); }
                else if (action.equals("wheel")) {
                    // A positive delta scrolls down, as a wheel does, so the finger moves up by a
                    // fifth of the screen.
                    Path swipe = new Path(); swipe.moveTo(x, y);
                    swipe.lineTo(x, Math.max(0, Math.min(screen.heightPixels - 1, y - Math.signum(message.optInt("delta")) * screen.heightPixels / 5f)));
                    dispatch(swipe, 200);
                }
            }
            case "release" -> release();
            case "text" -> editFocused(text -> text + message.optString("value"));
            case "key" -> {
                if (!action.equals("down")) return;
                if (message.optString("key").equals("Escape")) performGlobalAction(GLOBAL_ACTION_BACK);
                else if (message.optString("key").equals("BackSpace")) editFocused(text -> text.isEmpty() ? text : text.substring(0, text.length() - 1));
            }
            default -> {}
        }
    }

    /**
     * Lets a held press go: what was pressed and dragged so far becomes one gesture.
     */
    private void release() {
        if (stroke == null) return;
        dispatch(stroke, SystemClock.uptimeMillis() - strokeStart);
        stroke = null;
    }

    private void dispatch(Path path, long durationMs) {
        dispatchGesture(new GestureDescription.Builder().addStroke(new GestureDescription.StrokeDescription(path, 0,
            Math.max(1, Math.min(GestureDescription.getMaxGestureDuration(), durationMs)))).build(), null, null);
    }

    private void editFocused(UnaryOperator<String> edit) {
        AccessibilityNodeInfo field = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (field == null) return;
        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, edit.apply(field.getText() == null ? "" : field.getText().toString()));
        field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
    }
}
