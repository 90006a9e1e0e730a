/*
 * Tests IntroActivity's timed hand-off to MainActivity on Robolectric's paused main looper, where
 * time moves only when idle or idleFor is called. The intro starts MainActivity two seconds after
 * setup. The button and the back key each end the intro at once and cancel that timer, so idling
 * past it starts nothing more. The permission test calls onRequestPermissionsResult directly and
 * checks either the logged phone number or the toast.
 */
package kr.co.soldador.sulorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kr.co.soldador.sulorder.common.CommonDefine;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * setup() runs create, start and resume, so the two-second timer starts when each test
     * instance is built.
     */
    private final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void introReadsVersionAndOpensMainAfterTwoSeconds() {
        assertEquals("1.0", ((ThisApplication) intro.getApplication()).dc.thisVersion);
        // At 1.9 seconds nothing has started yet, and the one extra second below takes the clock
        // past two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(intro).getNextStartedActivity());
        idle(1);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // Building MainActivity from the intro's own intent checks that the hand-off leads to the
        // start page.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        assertEquals("https://www.shop-one.example:7053/sulOrder", shadowOf(MainActivity.wvMain).getLastLoadedUrl());
    }

    @Test
    public void buttonOpensMainAtOnceAndStopsTheTimer() {
        intro.findViewById(R.id.btnA).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // getNextStartedActivity already took the button's intent, so a null after three more
        // seconds shows the timer never fired a second launch.
        idle(3);
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void backCancelsTheTimerAndClosesIntro() {
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
        idle(3);
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void grantedPhoneStateReadsNumberOrToastsWhenEmpty() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        shadowOf(tm).setLine1Number("+821012345678");
        intro.onRequestPermissionsResult(CommonDefine.RESULT_PERMISSION_REQUEST_READ_PHONE_STATE, perms, granted);
        // The number is logged under this tag with +82 replaced by a leading 0.
        assertEquals("01012345678", ShadowLog.getLogsForTag("--------------").get(0).msg);
        assertNull(ShadowToast.getLatestToast());

        shadowOf(tm).setLine1Number("");
        intro.onRequestPermissionsResult(CommonDefine.RESULT_PERMISSION_REQUEST_READ_PHONE_STATE, perms,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result shows no toast even with an empty number; only the granted result with
        // an empty number toasts str_msg_02.
        assertNull(ShadowToast.getLatestToast());
        intro.onRequestPermissionsResult(CommonDefine.RESULT_PERMISSION_REQUEST_READ_PHONE_STATE, perms, granted);
        assertEquals(intro.getString(R.string.str_msg_02), ShadowToast.getTextOfLatestToast());
    }
}
