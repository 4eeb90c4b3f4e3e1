package pt.pelnonex.move_me3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pt.pelnonex.move_me3.datatypes.Place;

/**
 * The start (README): the stand-in backend, then the app from its launcher activity until the map screen shows.
 * Prints what the screen shows and saves it as target/start.png. Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppRun.prepare(41.4415, -8.2960);
        MainActivity main = AppRun.launch();

        System.out.println("== " + main.getClass().getSimpleName() + ", tab " + MapsFragment.mCurrentTab + " ==");
        System.out.print(AppRun.shownText(main));
        for (Place stop : MapsFragment.nearStops) {
            System.out.println("stop marker: " + stop.getName() + " (" + stop.getCode() + ")");
        }

        View screen = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
