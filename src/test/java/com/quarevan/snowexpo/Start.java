package com.quarevan.snowexpo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: resolves the launcher intent from the manifest,
 * starts that activity, idles until the home tab and its banner have loaded (or 15 s pass for each), prints the texts on
 * screen and writes target/start.png. The README's start command runs it; mvn test does not.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity main = (Activity) launch().get();
        ListView news = main.findViewById(R.id.list_newcar);
        boolean loaded = waitFor(() -> rows(news) > 0);
        ViewGroup banner = main.findViewById(R.id.viewpager);
        waitFor(() -> banner.getChildCount() > 0
                && ((ImageView) banner.getChildAt(0).findViewById(R.id.img_viewpager)).getDrawable() != null);
        View screen = main.getWindow().getDecorView();
        System.out.println("Started " + main.getClass().getName() + (loaded ? ", home tab loaded" : ", home tab not loaded"));
        for (String text : texts(screen)) {
            System.out.println("  " + text);
        }
        Intent next = shadowOf(main).peekNextStartedActivity();
        if (next != null) {
            System.out.println("On top: " + next.getComponent().getClassName());
        }
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
