/*
 * Launches each screen in SCREENS through its own AppHost, in list order, and prints its toolbar
 * title, each adapter row's title, the now-playing title and times, and whether play and pause are
 * shown. It then draws the window's decor view into an ARGB bitmap and saves it as a PNG. NATIVE
 * graphics mode lets that drawing produce real pixels, and the qualifiers fix a 360 by 640 dp
 * screen at xxhdpi, three pixels per dp, so the screen is 1080 by 1920 pixels.
 */
package com.JalraTec.SongsApp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as its launcher entries would, on Robolectric, with the stand-in server
 * running; prints what each screen shows and writes target/screens/&lt;Screen&gt;.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(Audio527595.class, Audio527714.class, Audio527724.class);

    @Test
    public void start() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            // Each screen gets a fresh host and launch.
            AppHost host = new AppHost();
            Activity activity = host.launch(screen).get();
            // A screen that is not an AppCompatActivity would fail this cast with a
            // ClassCastException.
            System.out.println("== " + screen.getSimpleName() + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // The adapter must be a TrackListAdapter for its row items to be read.
                System.out.println("  track " + i + ": " + ((TrackListAdapter) list.getAdapter()).getItem(i).title);
            }

            System.out.println("  now playing: '" + ((TextView) activity.findViewById(R.id.track_title)).getText() + "', time "
                    + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                    + ((TextView) activity.findViewById(R.id.time_total)).getText()
                    + ", play " + visibility(activity.findViewById(R.id.play)) + ", pause " + visibility(activity.findViewById(R.id.pause)));
            View decor = activity.getWindow().getDecorView();
            // Sized from the decor view; a width or height of 0 would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + screen.getSimpleName() + ".png");
            // Creates target/screens relative to the working directory if it is missing.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("  picture: " + file);
        }
    }

    private static String visibility(View view) {
        // INVISIBLE and GONE both count as hidden.
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
