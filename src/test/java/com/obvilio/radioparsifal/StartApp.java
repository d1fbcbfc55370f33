package com.obvilio.radioparsifal;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvilio.radioparsifal.Activities.HomeActivity;
import com.obvilio.radioparsifal.Constants.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start here (mvn test -Dtest=StartApp, which plain mvn test leaves out): the stand-in
 * server on Constant.API_URL's port, HomeActivity launched under Robolectric with the host's part
 * done, what the screen shows printed and a screenshot written to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The port comes from the URL itself, so the server listens where the app will ask;
        // Uri.getPort gives -1 when the URL names no port.
        Host.start(Uri.parse(Constant.API_URL).getPort());
        try {
            // setup() takes the activity through create, start, postCreate, resume and visible
            // before the grid is looked up.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            RecyclerView grid = (RecyclerView) home.findViewById(R.id.recyclerview);
            // True only once the grid has at least one child and every child's station image has a
            // drawable; an empty grid gives false.
            Host.waitFor(() -> {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (((ImageView) grid.getChildAt(i).findViewById(R.id.iv_station)).getDrawable() == null) return false;
                }
                return grid.getChildCount() > 0;
            });
            System.out.println("Screen: " + home.getSupportActionBar().getTitle());
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("Station: " + ((TextView) grid.getChildAt(i).findViewById(R.id.tv_station_name)).getText());
            }
            // Advances main-looper time by one second so that pending posted work runs before the
            // capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View screen = home.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; NATIVE graphics mode on the class
            // makes the draw render real pixels.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/home.png");
        } finally {
            Host.stop();
        }
    }
}
