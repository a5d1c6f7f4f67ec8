/*
 * One test that stands in for launching the app. It builds PreAuth with the launcher intent and
 * gives its window focus, which on a fresh install opens the lock-type menu. It then dumps the
 * texts and pixels of the window.
 */
package com.cyvenia.applockagent;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// The app's start under Robolectric, its host here: mvn -q test -Dtest=Start
// Launches PreAuth as the launcher does, prints the texts on its screen and saves it as target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Focus is given before the screen is read so that UI shown on focus is already up.
        PreAuth activity = Robolectric.buildActivity(PreAuth.class, launch).setup().visible()
                .windowFocusChanged(true).get();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // NATIVE graphics mode gives the draw real pixels, and the bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so target/ must exist under the working directory, as it does under
        // Maven.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden texts are skipped;
        // the walk is depth first, in child order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
