package odia.music.app.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import odia.music.app.MainActivity;
import odia.music.app.R;

/**
 * The app's start: `mvn -q test -Dtest=Launch` brings up the station's stand-ins (the track on air
 * may be chosen with -Dtrack=ID), launches the app under Robolectric as Android does, waits for
 * the stream to play and the track on air to show, prints the texts that the player screen shows
 * and saves the screen as target/player-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Launch {

    /**
     * Run as a test so Robolectric supplies the Android runtime.
     */
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Without -Dtrack, 4101 is put on air; this happens before launch so the app's first read
        // finds it.
        Host.station.putOnAir(System.getProperty("track", "4101"));
        host.launch();
        final String appName = host.app.getString(R.string.app_name);
        // The title starts as the app's name, so a change means the track has shown. The results
        // of both waits are ignored, and the screen is saved even after a timeout.
        host.waitFor(() -> !MainActivity.titleView.getText().toString().equals(appName));
        host.waitFor(() -> MainActivity.albumView.getDrawable() instanceof RoundedBitmapDrawable);
        View screen = host.screen().getWindow().getDecorView();
        System.out.println("Player screen of " + appName + ":");
        print(screen);
        // Sized to the w480dp-h800dp qualifiers; at mdpi a dp is one pixel, so the bitmap matches
        // the configured screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "player-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
        host.close();
    }

    /**
     * Prints the texts depth-first; a hidden view is skipped together with its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
