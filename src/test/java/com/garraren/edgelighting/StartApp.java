/*
 * Starts the app the way a launcher does, by asking the package manager for the app's launch
 * intent and running MainScrollingActivity through its whole setup lifecycle. Native graphics mode
 * makes decor.draw render real pixels, so the PNG shows the laid-out first screen. The texts are
 * gathered by a depth-first walk, so they appear in layout order.
 */
package com.garraren.edgelighting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Not a test: README's start command. It starts the app as a launcher does (EdgeApplication, then
 * MainScrollingActivity from the launcher intent) under Robolectric and writes the first screen to
 * target/start/screen.png and the texts it shows to target/start/texts.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainScrollingActivity activity = Robolectric.buildActivity(MainScrollingActivity.class, launcher).setup().get();
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size after setup has laid it out; createBitmap
        // throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        // The result of mkdirs is ignored; if the directory is still missing, opening the stream
        // below throws.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(dir, "texts.txt"), "UTF-8")) {
            writeTexts(decor, texts);
        }
        System.out.println("Wrote " + new File(dir, "screen.png").getAbsolutePath());
    }

    private static void writeTexts(View view, PrintWriter out) {
        // Only text that is shown and not empty is written, so hidden rows and blank labels are
        // left out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        // Children are visited after their parent's own text, which keeps the output in layout
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
