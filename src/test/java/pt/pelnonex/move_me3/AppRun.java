package pt.pelnonex.move_me3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import pt.pelnonex.move_me3.manager.SharedPreferenceManager;
import pt.pelnonex.move_me3.menu.settings.Settings;
import pt.pelnonex.move_me3.menu.settings.SettingsFragment;
import pt.pelnonex.move_me3.util.KeyString;
import standin.StandInServer;

/** Runs the app as its launcher does, against the stand-in backend on this machine. */
public final class AppRun {

    /** The MainActivity that launch() opened, to take it through the lifecycle as the phone would. */
    public static ActivityController<MainActivity> main;

    private AppRun() {
    }

    /** Starts the stand-in, points the app's settings at it, grants the location a user would grant. */
    public static Application prepare(Double latitude, Double longitude) throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        new SharedPreferenceManager(app, KeyString.PREFERENCE_NAME)
                .setValue(KeyString.DEFAULT_SERVER, "{'Ave':'" + app.getString(R.string.server_ave) + "'}");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (latitude != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(location);
        }
        return app;
    }

    /** Opens LaunchActivity, lets its start chain run, opens the MainActivity it starts and waits for the first near stops. */
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        waitFor(() -> !MapsFragment.isInit);
        return main.get();
    }

    /** Runs the main looper, and the background requests whose results it posts, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Draws the screen frame by frame, as a display would, so that animations (the drawer's slide, the refresh spinner) run to their end. */
    public static void showFrames(View view) {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            view.getRootView().draw(new Canvas(frame));
        }
    }

    /** A finger pulling the list down until it refreshes, and the refresh coming to its end. */
    public static void pull(Activity activity, int view) {
        SwipeRefreshLayout pull = activity.findViewById(view);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, 10 + 80 * i, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, 810, 0));
        idle();
        assertTrue(pull.isRefreshing());
        // Robolectric runs the spinner's animation without telling the spinner it ended, which starts the refresh.
        ReflectionHelpers.callInstanceMethod(pull.getChildAt(1), "onAnimationEnd");
        waitFor(() -> !pull.isRefreshing());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of every shown TextView under the view that has a size, one a line. */
    public static String shownText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.isShown() && view.getWidth() > 0 && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(shownText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    public static String shownText(Activity activity) {
        return shownText(activity.getWindow().getDecorView());
    }

    /** Builds the screen that the activity started last, which must be of the given class, as the phone would. */
    public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return opened;
    }

    /** Picks the drawer item of the map screen and opens the screen it starts. */
    public static <T extends Activity> ActivityController<T> openFromDrawer(MainActivity main, int item, Class<T> screen) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return started(main, screen);
    }

    /** Opens Settings from the drawer. */
    public static Settings openSettings(MainActivity main) {
        return openFromDrawer(main, R.id.settings, Settings.class).get();
    }

    /** Scrolls to the settings row of the key and taps it. */
    public static void tapSetting(Settings settings, String key) {
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
        fragment.scrollToPreference(key);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownText(list.getChildAt(i)).startsWith(fragment.findPreference(key).getTitle().toString())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(key + " not shown");
    }
}
