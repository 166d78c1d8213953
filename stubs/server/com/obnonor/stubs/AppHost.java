// Stand-in for the device that runs the app: starts the service stand-ins on this machine, points
// the app's settings at them, launches the launcher activity in Robolectric and writes a picture of
// its screen to target/launcher.png. Run by the README's start command; it is not a test.
package com.obnonor.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obnonor.runonearth.map.MapActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
public class AppHost {
    /** Before the application is created, so that its first requests already go to the stand-ins. */
    @BeforeClass
    public static void services() {
        System.setProperty("runonearth.api", FitnessServiceStub.start().baseUrl());
        System.setProperty("runonearth.maps", MapsServiceStub.start().baseUrl());
    }

    @Test
    public void start() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/launcher.png");
    }
}
