/*
 * Reuses waitFor and childText from MainActivityTest, so the screen is read the same way the tests
 * read it. NATIVE graphics mode makes drawing produce real pixels, which the screenshot needs. The
 * server is stopped in finally, so it stops even when a wait times out.
 */
package com.obsazo.nymfz.seemove;

import static com.obsazo.nymfz.seemove.MainActivityTest.childText;
import static com.obsazo.nymfz.seemove.MainActivityTest.waitFor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsazo.nymfz.hc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import videoapi.VideoApiServer;

/**
 * The README's run command: starts the stub video API, then the app's MainActivity, waits for the
 * info screen, prints what it shows and saves it as target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRun {

    private Activity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Joins a thumbnail row's name labels; an empty row gives an empty string.
     */
    private String names(int rowId) {
        ViewGroup row = (ViewGroup) activity.findViewById(rowId);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            // The separator is left out before the first entry, so two names come out as "A, B".
            names.append(i == 0 ? "" : ", ").append(childText(row, i));
        }
        return names.toString();
    }

    @Test
    public void run() throws Exception {
        VideoApiServer server = new VideoApiServer(new File("stubs/apps.json"));
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> activity.findViewById(R.id.sv_content).getVisibility() == View.VISIBLE);
            ImageView poster = (ImageView) activity.findViewById(R.id.iv_moviePic);
            ImageView quiz = (ImageView) activity.findViewById(R.id.iv_buzze);
            // The poster must hold a decoded bitmap, while the quiz image only needs some
            // drawable; both are awaited so the screenshot shows them.
            waitFor(() -> poster.getDrawable() instanceof BitmapDrawable && quiz.getDrawable() != null);

            System.out.println("Name: " + text(R.id.tv_name));
            System.out.println("Description:\n" + text(R.id.tv_preview));
            System.out.println("Actors: " + names(R.id.ll_protagonistPic));
            System.out.println("Roles: " + names(R.id.ll_rolePic));
            System.out.println("Quiz: " + text(R.id.tv_buzze_dsc));
            System.out.println("Synopsis: " + text(R.id.tv_introduction));

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
            // alpha.
            Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(screen));
            // The target directory must already exist, or opening the file throws
            // FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }
}
