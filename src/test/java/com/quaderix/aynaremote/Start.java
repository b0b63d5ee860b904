package com.quaderix.aynaremote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, not a test: launches the manifest's launcher activity, lets it reach the
 * servers for two seconds, prints the text on its screen and writes a picture of the whole screen
 * to target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
    @Test public void launch() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end, 5);
        ViewGroup content = activity.findViewById(android.R.id.content);
        print(content);
        // The scrolling part is drawn at its full height, then the bottom bar under it.
        View page = ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0), bar = ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        Bitmap picture = Bitmap.createBitmap(page.getWidth(), page.getHeight() + bar.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        page.draw(canvas);
        canvas.translate(0, page.getHeight());
        bar.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Picture: target/main-screen.png");
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) System.out.println(text.getText());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
