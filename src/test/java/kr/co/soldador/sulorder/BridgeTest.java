/*
 * Drives the page-facing bridge methods of a newly started MainActivity and checks what they leave
 * behind: WebView history, the quit dialog, the "PrefSetting" preferences, topic changes logged
 * under the FirebaseMessaging tag, market intents, the phone-number permission and toasts. page()
 * calls "SulOrderAppAndroid" methods on a separate thread and then idles the main looper, so
 * dialogs and loads those methods post are in place before the asserts run. The "AndroidBridge"
 * object is called directly on the test thread instead.
 */
package kr.co.soldador.sulorder;

import static kr.co.soldador.sulorder.MainActivityTest.click;
import static kr.co.soldador.sulorder.MainActivityTest.dialog;
import static kr.co.soldador.sulorder.MainActivityTest.page;
import static kr.co.soldador.sulorder.MainActivityTest.startMain;
import static kr.co.soldador.sulorder.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import kr.co.soldador.sulorder.common.CommonDefine;
import kr.co.soldador.sulorder.control.ControlAndroidBridge;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Field initializers run once per test instance, so every test gets a fresh intro-to-main
     * launch, and prefs and android belong to that activity.
     */
    private final MainActivity main = startMain().get();
    private final SharedPreferences prefs = main.getSharedPreferences("PrefSetting", Context.MODE_PRIVATE);
    private final ControlAndroidBridge android = (ControlAndroidBridge) web().getJavascriptInterface("AndroidBridge");

    /**
     * Gives the newest FirebaseMessaging log message; it throws if nothing is logged yet, so call
     * it only after a step that subscribes or unsubscribes.
     */
    private String lastTopicLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseMessaging");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void historyBackAndFinishAppComeFromThePage() throws Exception {
        web().pushEntryToHistory(MainActivityTest.START);
        web().pushEntryToHistory(MainActivityTest.LIST);
        // With two history entries, historyBack steps back to START instead of asking to quit, so
        // no dialog appears.
        page("historyBack");
        assertEquals(MainActivityTest.START, MainActivity.wvMain.getUrl());
        assertNull(ShadowDialog.getLatestDialog());
        page("finishApp");
        assertEquals(main.getString(R.string.quitAppTit), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void loginAndLogoutKeepTheUser() throws Exception {
        page("login", "01012345678", "1234567890", "pw", "Y");
        assertEquals("Y", prefs.getString("ckLog", ""));
        assertEquals("01012345678", prefs.getString("rtel", ""));
        // Seeds an old token so the check below shows that logout clears it.
        prefs.edit().putString("FB_TOKEN_OLD", "t1").commit();
        page("logout");
        assertEquals("N", prefs.getString("ckLog", ""));
        // The result is empty only if logout stored both keys as empty strings, because a removed
        // key would give back its default "x".
        assertEquals("", prefs.getString("rpwd", "x") + prefs.getString("FB_TOKEN_OLD", "x"));
    }

    @Test
    public void setAlarmSavesTheSettingAndSwitchesItsTopic() throws Exception {
        page("setAlarm", "ckDlv", "Y");
        assertEquals("Y", prefs.getString("ckDlv", ""));
        // Per these asserts, ckDlv switches the DeliveryInfo topic and ckEvt switches EventInfo.
        assertTrue(lastTopicLog().startsWith("subscribeToTopic DeliveryInfo"));
        page("setAlarm", "ckEvt", "N");
        assertEquals("N", prefs.getString("ckEvt", ""));
        assertTrue(lastTopicLog().startsWith("unsubscribeFromTopic EventInfo"));
        // The log count is taken before an unknown key, so an unchanged count shows that ckOther
        // is saved but switches no topic.
        int logs = ShadowLog.getLogsForTag("FirebaseMessaging").size();
        page("setAlarm", "ckOther", "Y");
        assertEquals("Y", prefs.getString("ckOther", ""));
        assertEquals(logs, ShadowLog.getLogsForTag("FirebaseMessaging").size());
    }

    @Test
    public void newerVersionOffersTheMarketElseTellsItIsCurrent() throws Exception {
        // 0.9 is below the app's 1.0, so no dialog appears, and checkVersion then reports the
        // version as current.
        page("setNewVersion", "0.9");
        assertNull(ShadowDialog.getLatestDialog());
        page("checkVersion");
        assertEquals(main.getString(R.string.curVerCont), shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);

        page("setNewVersion", "1.1");
        assertEquals(main.getString(R.string.newVerCont), shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button on the newer-version dialog starts a market details intent for the
        // app's package.
        assertEquals("market://details?id=com.example.orderapp", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void succRegTokenKeepsOnlyTheCurrentToken() throws Exception {
        // FB_TOKEN is t2, and succRegToken copies its argument to FB_TOKEN_OLD only when it
        // matches, so t1 leaves it empty and t2 stores it.
        prefs.edit().putString("FB_TOKEN", "t2").commit();
        page("succRegToken", "t1");
        assertEquals("", prefs.getString("FB_TOKEN_OLD", ""));
        page("succRegToken", "t2");
        assertEquals("t2", prefs.getString("FB_TOKEN_OLD", ""));
    }

    @Test
    public void phoneNumberNeedsThePermissionAndStartsWithZero() {
        // Without the permission the call returns empty and requests READ_PHONE_STATE with the
        // request code that the activity's result handler checks.
        assertEquals("", android.GetStrPhoneNumber());
        assertEquals(CommonDefine.RESULT_PERMISSION_REQUEST_READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted but no line number is set, so the result is still empty.
        assertEquals("", android.GetStrPhoneNumber());
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821098765432");
        // The +82 prefix becomes a leading 0, so "+821098765432" gives "01098765432".
        assertEquals("01098765432", android.GetStrPhoneNumber());
    }

    @Test
    public void toastMessageShowsTheText() {
        android.ToastMessage("주문이 완료되었습니다");
        assertEquals("주문이 완료되었습니다", ShadowToast.getTextOfLatestToast());
    }
}
