/*
 * Launches the app with a GPS fix fed in and runs it on to the menu. It checks that the login
 * layout shows, that the services spinner holds three entries, and the version string. It then
 * draws the whole window into a bitmap and saves it as target/start.png.
 */
package com.milavel.driverclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.milavel.driverclient.Activities.MenuActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start; also the README's start command, which saves the screen reached as
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApp.class, shadows = AndroidSpinner.class, qualifiers = "w360dp-h640dp")
public class StartTest extends HostTest {

    @Test
    public void launcherGrantsLocationShowsVersionAndOpensMenu() throws Exception {
        feedGps(53.9, 27.56);
        MenuActivity menu = startToMenu();

        assertTrue(shown(menu.findViewById(R.id.layout_login)));
        assertEquals(3, ((Spinner) menu.findViewById(R.id.services)).getCount());
        assertEquals("4.0.436", App.appVersion);

        // The decor view covers the whole window, so drawing it captures every view on screen;
        // NATIVE graphics mode gives real pixels instead of a blank bitmap.
        View screen = menu.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
