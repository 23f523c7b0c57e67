package it.vola.soccorsisilenziosi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README), not part of the test run: with the stub server up, opens H24-24 from the
 * launcher as a user does, follows the screen it hands on to, saves target/start.png and prints the
 * screen's texts. With -Dh24.profile=registered the user first registers a portal profile and
 * finishes the setup, so the start shows the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        Stubs.start();
        Application app = RuntimeEnvironment.getApplication();
        if ("registered".equals(System.getProperty("h24.profile"))) {
            OnboardingJobsTest.completeSetup(app);
            // The host's part: Android runs the service that the wizard started at activation.
            Robolectric.buildService(ProtectionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            Flow.await("the listening", () -> ProtectionService.lastAudioAt > 0);
        }
        Activity shown = Robolectric.buildActivity(MainActivity.class, Screens.launcher(app)).setup().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (shown.isFinishing() && next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            shown = Robolectric.buildActivity(type, next).setup().get();
        }
        View screen = shown.getWindow().getDecorView();
        Flow.await("the first frame", () -> screen.getWidth() > 0);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + shown.getClass().getSimpleName() + " (target/start.png)");
        for (String text : Screens.texts(screen)) System.out.println(text);
    }
}
