/*
 * Opens every activity the manifest declares for MAIN with the LAUNCHER category in this package,
 * with the real AudioService bound, and runs the IntentServices each screen started. It then draws
 * the window's decor view into a bitmap and writes one PNG per screen. NATIVE graphics mode makes
 * drawing produce real pixels, and the qualifiers fix a 400x700 dp screen, so screenshots keep one
 * size. Each screen is torn down before the next opens, but the AudioService and the
 * started-service queue are shared by all of them.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric, the way the README says: every launcher activity that the manifest
 * declares is opened, its playlist work is let run, and a screenshot of each screen is written to
 * target/screenshots/NAME.png. Run it with {@code mvn test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // An empty result means the manifest resolves no launcher activity in this package.
        assertFalse("no launcher activity in the manifest", launchers.isEmpty());
        // The screens bind AudioService: the host hands them the real service's binder, as the system would.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        File dir = new File("target/screenshots");
        // mkdirs's result is not checked; an existing directory is reused.
        dir.mkdirs();
        for (ResolveInfo info : launchers) {
            String name = info.activityInfo.name;
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, new Intent(main).setClassName(app, name)).setup();
            // Runs before the drawing, so the content the managers produce is in the screenshot.
            runStartedServices(app);
            View decor = controller.get().getWindow().getDecorView();
            // The decor view's size comes from the layout that setup ran, inside the configured
            // screen size.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(dir, type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            assertTrue(png.length() > 0);
            System.out.println("screenshot: " + png.getPath());
            // Tears the screen down before the next one opens.
            controller.pause().stop().destroy();
        }
    }

    /** Runs the playlist managers the screen started, as the system would, and delivers their broadcasts. */
    private static void runStartedServices(Application app) throws Exception {
        Intent started;
        // At most 20 started intents are handled per screen, which bounds a chain of jobs that
        // keep starting others; any intents past that stay queued and are taken after the next
        // screen opens.
        for (int i = 0; i < 20 && (started = shadowOf(app).getNextStartedService()) != null; i++) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            // Intents for services that are not IntentServices, such as AudioService, are taken
            // off the queue and dropped.
            if (IntentService.class.isAssignableFrom(type)) {
                ScreenHarness.handle(type.asSubclass(IntentService.class), started);
            }
            // Idling after each job delivers its broadcasts before the next intent is taken.
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }
}
