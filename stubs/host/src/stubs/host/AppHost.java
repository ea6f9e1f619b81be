package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GelAvistaServer;

/**
 * Stand-in for the Android device that hosts the app: starts the server stand-in on the port the
 * build reserved (the app reads it from the gelavista.server property), then, as a
 * launcher does, opens the manifest's launcher activity under Robolectric and follows every screen
 * the app opens by itself, printing each one. Like a device, it creates the manifest's content
 * providers when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        GelAvistaServer server = GelAvistaServer.start(Integer.parseInt(System.getProperty("gelavista.server").replaceAll(".*:", "")));
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("screen: " + screen.getSimpleName() + " \"" + activity.getTitle() + "\"");
            intent = null;
            // A device keeps running, but this host ends once 100 rounds (about 5 s of sleep) pass
            // with no new screen.
            for (int i = 0; i < 100 && intent == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        server.stop();
    }
}
