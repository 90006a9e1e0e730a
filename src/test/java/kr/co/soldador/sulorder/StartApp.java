/*
 * Runs the app's launch path and prints each step rather than asserting. It resolves the launcher
 * activity from the manifest and builds it, idles the main looper two seconds so the intro's timer
 * fires, then builds whichever activity the intro started and prints the WebView's first URL.
 * ShadowLog.stream is set once before the class so app logs also go to standard output.
 */
package kr.co.soldador.sulorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// Starts the app in Robolectric as a phone would: the launcher activity from the manifest, the
// intro's 2-second wait, then the activity that the intro opens. Run it with the README's start command.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @BeforeClass
    public static void printLog() {
        ShadowLog.stream = System.out;
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and the
        // next line would then throw NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("== launcher: " + launch.getComponent().getClassName());
        Activity intro = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Two seconds is enough for the intro's timer, as IntroActivityTest shows that 1.9 seconds
        // is not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(intro).getNextStartedActivity();
        System.out.println("== intro opened: " + next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        WebView web = main.findViewById(R.id.wvMain);
        System.out.println("== WebView loads: " + shadowOf(web).getLastLoadedUrl());
    }
}
