/*
 * Host glue, not app code: what the Android host does around the app while it runs under
 * Robolectric. It runs the main looper while the app's timers and threads (real ones) do their
 * work, starts the screens the app asks for, reads what a screen shows, and draws it to a PNG.
 * The start (AppStart) and the tests drive the app through it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {

    private Host() {
    }

    /**
     * What a new app process has: no state left in static fields by an earlier run in this JVM
     * (Robolectric gives each test a new Application, but keeps static fields). Tests call it first.
     * It starts the game server's stand-in first, so the app's WebService, loaded here, points at it.
     */
    public static void newProcess() {
        server.GameServer.startInProcess();
        String[][] fields = {
                {"com.talrivel.pointless.MyApplication", "profile", "THIS"},
                {"com.talrivel.pointless.MainActivity", "SHOWN_SPLASH"},
                {"com.talrivel.pointless.utils.LocalGameDataManager", "sharedInstance"},
                {"com.talrivel.pointless.utils.SoundManager", "instance"},
                {"com.talrivel.pointless.webservices.WebService", "instance"},
                {"org.onepf.oms.OpenIabHelper", "nextPurchaseSucceeds"}};
        com.facebook.Session.setActiveSession(null);
        com.facebook.Session.setAccount(null, null, null);
        com.urbanairship.push.PushManager.disablePush();
        com.urbanairship.push.PushManager.shared().setAlias(null);
        try {
            // The old process's background timers end with it.
            java.lang.reflect.Field manager = Class.forName(fields[2][0]).getDeclaredField(fields[2][1]);
            manager.setAccessible(true);
            if (manager.get(null) != null)
                for (java.lang.reflect.Field field : manager.getType().getDeclaredFields())
                    if (field.getType() == java.util.Timer.class) {
                        field.setAccessible(true);
                        if (field.get(manager.get(null)) != null)
                            ((java.util.Timer) field.get(manager.get(null))).cancel();
                    }
            for (String[] names : fields) {
                Class<?> type = Class.forName(names[0]);
                for (int i = 1; i < names.length; i++) {
                    java.lang.reflect.Field field = type.getDeclaredField(names[i]);
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for ms while the app's timers and threads work. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** The next screen the app has started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start a screen of the given class, and starts it as the host would. */
    public static <T extends Activity> T open(Class<T> screen, long timeoutMs) {
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            Intent intent = nextStarted();
            while (intent != null && !screen.getName().equals(intent.getComponent().getClassName()))
                intent = nextStarted();
            started[0] = intent;
            return intent != null;
        }, timeoutMs);
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /** The texts of the visible text views under view, one per line. */
    public static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collectText(view, out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectText(group.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into target/screenshots/name.png and returns the file. */
    public static File screenshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshots", "target/screenshots"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }
}
