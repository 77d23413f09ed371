package com.solrazo.ncx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: `mvn -q test -Dtest=AppLauncher -Dncx.view=N`. It starts the web
 * service stand-in, starts MainActivity, shows screen N (default 0), lets the answers arrive, prints
 * the texts on screen and writes target/screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        startApp();
        int view = Integer.getInteger("ncx.view", 0);
        if (view != 0) {
            activity.displayView(view);
        }
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screenText().replace(" | ", "\n"));
        System.out.println("screenshot: " + screen.getAbsolutePath());
    }
}
