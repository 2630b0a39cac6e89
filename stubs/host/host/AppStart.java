/*
 * The start: runs the app as the Android host would, under Robolectric, against the game server's
 * stand-in. The host creates MyApplication and the launcher MainActivity (from the manifest), the
 * splash runs out, and the screen the app opens next is started, printed (its name and the texts it
 * shows) and drawn to target/screenshots/start.png.
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.app.Activity;

import com.talrivel.pointless.MainActivity;
import com.talrivel.pointless.activities.HomeActivity;
import com.talrivel.pointless.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() {
        server.GameServer.startInProcess();
        Host.newProcess();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.run(6500);
        Activity screen = null;
        for (android.content.Intent intent; screen == null && (intent = Host.nextStarted()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(LoginActivity.class.getName()))
                screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
            else if (name.equals(HomeActivity.class.getName()))
                screen = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        }
        if (screen == null)
            throw new AssertionError("the splash opened no screen");
        Host.run(500);
        System.out.println("Showing: " + screen.getClass().getSimpleName());
        System.out.println(Host.visibleText(screen.getWindow().getDecorView()));
        System.out.println("Screenshot: " + Host.screenshot(screen, "start").getAbsolutePath());
    }
}
