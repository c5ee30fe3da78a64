package com.telnoria.inpeakmanager.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The start: runs the app from a fresh install on the Robolectric host as a phone would, twice
 * from the launcher (the first run, then a later one), letting time pass, and writes a PNG of
 * each screen that it reaches to target/screens/ (the build directory's). It taps nothing.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private File screens;
    private final List<String> reached = new ArrayList<>();

    @Test
    public void start() throws IOException {
        // the build directory is where build/aapt.sh put the resource apk
        Properties config = new Properties();
        try (InputStream in = AppStart.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        screens = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "screens");
        screens.mkdirs();
        AppHost host = new AppHost();
        host.launch();
        run(host, 5000);    // first run: splash, then welcome
        host.leave();
        host.launch();
        run(host, 5000);    // a later run: splash, then main
        assertEquals(Arrays.asList("SplashscreenActivity", "WelcomeScreen", "SplashscreenActivity", "MainActivity"), reached);
    }

    private void run(AppHost host, long ms) throws IOException {
        Activity shown = null;
        for (long t = 0; t < ms; t += 100) {
            host.pump(100);
            if (host.top() != shown && host.top() != null) save(shown = host.top());
        }
    }

    private void save(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        reached.add(activity.getClass().getSimpleName());
        File file = new File(screens, String.format("%02d-%s.png", reached.size(), activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getCanonicalPath());
    }
}
