/*
 * Tests MainActivity's WebView setup, URL routing, dialogs and file chooser, and holds the helpers
 * the other test classes import. startMain launches main the way the intro does, by clicking btnA
 * and building MainActivity from the intent that click started. MainActivity.wvMain is static, so
 * web(), load(), page() and route() act on the WebView of the latest activity built. Tests call
 * the WebViewClient and WebChromeClient callbacks directly, then read the results from Robolectric
 * shadows: last loaded URL or data, newest dialog, next started activity, latest toast.
 */
package kr.co.soldador.sulorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import kr.co.soldador.sulorder.control.ControlAndroidBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * START is the first page MainActivity loads; LIST is a second page on the same host used to
     * mark history and reloads; RETAIL is the prefix whose finished pages get app info injected.
     */
    static final String START = "https://www.shop-one.example:7053/sulOrder";
    static final String LIST = "https://www.shop-one.example:7053/list";
    static final String RETAIL = "http://market.vendor.example/_smartpay/retail/";

    // MainActivity as the intro opens it
    static ActivityController<MainActivity> startMain() {
        // Clicking btnA starts MainActivity at once, so the intro's timer never adds a second
        // launch.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.btnA).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup();
    }

    static ShadowWebView web() {
        return shadowOf(MainActivity.wvMain);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * Idles after the click so that work the button's handler posts runs before the caller
     * asserts.
     */
    static void click(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the WebView loading a page from start to finish
    static void load(String url) {
        // Invoking the client's callbacks instead of loading runs both hooks synchronously with no
        // network.
        web().getWebViewClient().onPageStarted(MainActivity.wvMain, url, null);
        web().getWebViewClient().onPageFinished(MainActivity.wvMain, url);
    }

    // the page calling SulOrderAppAndroid.name(args), on a thread of its own as the WebView's bridge does
    static void page(String name, Object... args) throws Exception {
        // Methods are matched by name and argument count only; every match is invoked, and if none
        // matches nothing runs and the test goes on. The call runs on its own thread, as WebView
        // bridge calls arrive off the UI thread, and call.get() waits for it and rethrows any
        // failure wrapped in ExecutionException. The final idle runs whatever the method posted to
        // the main thread.
        Object bridge = web().getJavascriptInterface("SulOrderAppAndroid");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge, args));
                new Thread(call).start();
                call.get();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final MainActivity main = startMain().get();
    private final WebView wv = MainActivity.wvMain;
    private final WebChromeClient chrome = web().getWebChromeClient();

    /**
     * True means the app handled the URL itself; false lets the WebView load it.
     */
    private boolean route(String url) {
        return web().getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    /**
     * Consumes the next started intent and throws NullPointerException if nothing was started.
     */
    private String started() {
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    @Test
    @Config(instrumentedPackages = "kr.co.soldador.sulorder")
    public void setUpGivesSettingsTopicBridgesAndReloadsAfterThirtyMinutes() {
        // ANDROID_ID is set before a new startMain, so the user agent that the new activity builds
        // ends with it between the "#$-$#" markers.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ActivityController<MainActivity> controller = startMain();
        assertTrue(MainActivity.wvMain.getSettings().getUserAgentString().endsWith(" APP_SULORDER_ANDROID#$-$#a1b2c3#$-$#"));
        assertTrue(MainActivity.wvMain.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, MainActivity.wvMain.getSettings().getMixedContentMode());
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg.startsWith("subscribeToTopic news"));
        assertNotNull(web().getJavascriptInterface("SulOrderAppAndroid"));
        assertTrue(web().getJavascriptInterface("AndroidBridge") instanceof ControlAndroidBridge);

        MainActivity.wvMain.loadUrl(LIST);
        // A quick pause and resume keeps LIST, but a resume after 30 minutes paused reloads START.
        controller.pause().resume();
        assertEquals(LIST, web().getLastLoadedUrl());
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        controller.resume();
        assertEquals(START, web().getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesOneStepBackThenAsksToQuit() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        web().pushEntryToHistory(START);
        web().pushEntryToHistory(LIST);
        // There is a step back in history, so back goes back rather than showing the quit dialog.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(START, wv.getUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // The cookie is set so the test can later show that confirming quit clears cookies.
        CookieManager.getInstance().setCookie(START, "sid=1");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.quitAppCont), message());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        // On this retail main page back asks to quit even with history behind it, and confirming
        // clears history, cache and cookies before the activity finishes.
        web().pushEntryToHistory("http://market.vendor.example/retail/main.asp#top");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(web().wasClearHistoryCalled() && web().wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie(START));
        assertTrue(main.isFinishing());
    }

    @Test
    public void ownHostsStayInWebViewPdfsAndOtherSitesOpenOutside() {
        // Own and partner hosts stay in the WebView and start nothing; a PDF and a foreign host
        // open outside, even when the vendor domain appears only in the query.
        assertFalse(route("https://order.shop-one.example:7053/cart.asp"));
        assertFalse(route("http://partner-two.example/a"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(route("http://market.vendor.example/a.pdf"));
        assertEquals("http://market.vendor.example/a.pdf", started());
        assertTrue(route("https://other.example/"));
        assertEquals("https://other.example/", started());
        assertTrue(route("https://other.example/?from=vendor.example"));
        assertEquals("https://other.example/?from=vendor.example", started());

        // a link that opens a new window goes the same way, shown in the main WebView
        WebView.WebViewTransport transport = wv.new WebViewTransport();
        // The chrome client answers the transport with a new WebView whose client sends own-host
        // URLs to the main WebView and starts an activity for others.
        assertTrue(chrome.onCreateWindow(wv, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView window = transport.getWebView();
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, LIST));
        assertEquals(LIST, web().getLastLoadedUrl());
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://other.example/b");
        assertEquals("https://other.example/b", started());
    }

    @Test
    public void appSchemesOpenTheirAppOrTheirInstallRoute() {
        assertTrue(route("intent://pay?x=1#Intent;scheme=kb-acp;end"));
        assertEquals("kb-acp://pay?x=1", started());
        assertFalse(main.isFinishing());

        // from here only the market app is installed
        ComponentName market = new ComponentName("com.example.market", "Market");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(market);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(market, filter);
        // With checkActivities(true), startActivity throws when nothing resolves the intent, so
        // from here only market intents succeed.
        shadowOf(main.getApplication()).checkActivities(true);

        // The target package is not installed, so the route falls back to that package's market
        // details page.
        assertTrue(route("intent://open#Intent;scheme=someapp;package=com.example.some;end"));
        assertEquals("market://details?id=com.example.some", started());
        // This scheme is routed to a market search for a fixed package.
        assertTrue(route("droidxantivirusweb://scan"));
        assertEquals("market://search?q=net.nshc.droidxantivirus", started());

        // For this card scheme with no app, the route returns false, blanks the WebView with empty
        // HTML and shows an install dialog; positive opens the app's market page, and negative
        // toasts a cancel and finishes.
        assertFalse(route("intent://pay#Intent;scheme=lotteappcard;end"));
        assertEquals("<html><body></body></html>", web().getLastLoadData().data);
        assertTrue(message().startsWith("롯데 앱카드 어플리케이션이 설치되어 있지 않습니다."));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.lcacApp", started());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("결제를 취소 하셨습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void ispAppIsOpenedOrItsDialogInstallsOrCancels() {
        // Without activity checks the payment scheme URL is started as is, and main finishes.
        assertTrue(route("ispmobile://TID=1"));
        assertEquals("ispmobile://TID=1", started());
        assertTrue(main.isFinishing());

        shadowOf(main.getApplication()).checkActivities(true);
        // Each ispDialogOnNewMain builds a new main, and its route for the same URL fails and
        // shows the install dialog. Positive loads the install page in the WebView and keeps the
        // activity; negative toasts the (-1) cancel and finishes.
        MainActivity install = ispDialogOnNewMain();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp", web().getLastLoadedUrl());
        assertFalse(install.isFinishing() || dialog().isShowing());
        MainActivity cancel = ispDialogOnNewMain();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("(-1)결제를 취소 하셨습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(cancel.isFinishing());
    }

    private MainActivity ispDialogOnNewMain() {
        MainActivity other = startMain().get();
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(MainActivity.wvMain, "ispmobile://TID=1"));
        assertTrue(message().startsWith("모바일 ISP 어플리케이션이 설치되어 있지 않습니다."));
        return other;
    }

    @Test
    public void malformedIntentUrlIsRefused() {
        // An intent URL with a malformed extra is declined: the route returns false and nothing is
        // started.
        assertFalse(route("intent://pay#Intent;X.bad=1;end"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pageLoadShowsProgressSetsAppInfoAndShowsErrors() {
        // FB_TOKEN equals FB_TOKEN_OLD, so the finished retail main page gets setAppInfo rather
        // than regToken (compare TokenTest), ending with version 1.0.
        main.getSharedPreferences("PrefSetting", 0).edit().putString("ckPay", "Y").putString("ckLog", "Y")
                .putString("FB_TOKEN", "t1").putString("FB_TOKEN_OLD", "t1").commit();
        // onPageStarted shows a ProgressDialog and onPageFinished dismisses it.
        web().getWebViewClient().onPageStarted(wv, RETAIL + "main.asp", null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        web().getWebViewClient().onPageFinished(wv, RETAIL + "main.asp");
        assertFalse(progress.isShowing());
        assertEquals("javascript:setAppInfo('Y','N','N','N','1.0')", web().getLastLoadedUrl());

        wv.loadUrl(LIST);
        // The main page with a #a anchor injects nothing, so the last loaded URL stays LIST.
        load(RETAIL + "main.asp#a");
        assertEquals(LIST, web().getLastLoadedUrl());

        // The error code and description are written into an HTML page that is loaded as data.
        web().getWebViewClient().onReceivedError(wv, -2, "net::ERR_NAME_NOT_RESOLVED", START);
        assertTrue(web().getLastLoadData().data.contains("요청실패 : (-2)net::ERR_NAME_NOT_RESOLVED"));
    }

    @Test
    public void jsAlertAndConfirmBecomeNativeDialogs() {
        List<Boolean> confirmed = new ArrayList<>();
        // The receiver records what each JsResult reports; OK on alert and confirm both report
        // true.
        JsResult.ResultReceiver receiver = r -> confirmed.add(r.getResult());
        assertTrue(chrome.onJsAlert(wv, START, "hello", new JsResult(receiver)));
        assertEquals("hello", message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(chrome.onJsConfirm(wv, START, "sure?", new JsResult(receiver)));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(true, true), confirmed);
        JsResult no = new JsResult(receiver);
        chrome.onJsConfirm(wv, START, "sure?", no);
        click(AlertDialog.BUTTON_NEGATIVE);
        // The negative button on a confirm cancels its JsResult.
        assertTrue(shadowOf(no).wasCancelled());
    }

    @Test
    public void fileInputOpensImageChooserAndHandsBackTheFile() throws Exception {
        List<Object> files = new ArrayList<>();
        ValueCallback<Uri> input = files::add;
        // openFileChooser is called through reflection on the concrete client with a ValueCallback
        // and a String.
        Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
        open.setAccessible(true);
        open.invoke(chrome, input, "");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // RESULT_OK with data hands back its URI, and RESULT_CANCELED hands back null, giving
        // [uri, null].
        shadowOf(main).receiveResult(chooser, MainActivity.RESULT_OK, new Intent().setData(Uri.parse("content://img/1")));
        open.invoke(chrome, input, "");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), MainActivity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Uri.parse("content://img/1"), null), files);

        // A second chooser request while the first is pending calls the first callback before
        // replacing it, which is the third entry at index 2.
        chrome.onShowFileChooser(wv, uris -> files.add("first cancelled"), null);
        chrome.onShowFileChooser(wv, uris -> { }, null);
        assertEquals("first cancelled", files.get(2));
        Intent chooser5 = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser5.getAction());
        assertEquals("image/*", ((Intent) chooser5.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void inputAuthNumPutsTheNumberIntoThePage() {
        // The static call acts on the latest wvMain and loads the number quoted inside a
        // javascript: URL.
        MainActivity.inputAuthNum("123456");
        assertEquals("javascript:inputAuthNum(\"123456\")", web().getLastLoadedUrl());
    }
}
