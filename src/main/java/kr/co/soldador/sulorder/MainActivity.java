/*
 * Shows the ordering web site in one WebView and connects it to Android. onCreate configures the
 * view, cookies and two JavaScript bridges, and onResume loads the start page. MyWebViewClient
 * decides for each URL whether it stays in the WebView, goes to another app as an intent, or
 * raises a card or ISP install dialog through showDialog and onCreateDialog. MyWebChromeClient
 * turns script alerts, confirms, popups and file inputs into native dialogs and activity results.
 * WebAppInterface lets page script write login, alarm and token flags into prefs, and
 * onPageFinished reads them back into the page. The back key and historyBack both go through
 * webviewGoBack, which can fall back to finishThisApp's quit prompt.
 */
package kr.co.soldador.sulorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URISyntaxException;
import java.util.Hashtable;

import kr.co.soldador.sulorder.control.ControlAndroidBridge;

/**
 * prefs and tApp are not declared in this class; they are reached through BaseActivity.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "--MainActivity";
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog. DIALOG_PROGRESS_MESSAGE
     * has no case there, so it falls through to super.
     */
    private static final int DIALOG_PROGRESS_WEBVIEW = 0;
    private static final int DIALOG_PROGRESS_MESSAGE = 1;
    private static final int DIALOG_ISP = 2;		// ISP 설치 Dialog ID 2
    private static final int DIALOG_CARDAPP = 3;	// 카드사 설치 Dialog ID 3
    /**
     * Key into the two tables in getCardInstallAlertDialog. shouldOverrideUrlLoading sets it just
     * before showDialog(DIALOG_CARDAPP), because the dialog reads it when it is built.
     */
    private static String	 DIALOG_CARDNM = "";	// 카드사 명칭
    /**
     * Static so the static inputAuthNum can reach it. Each onCreate replaces it with the newest
     * activity's view.
     */
    static WebView   	 wvMain;
    AlertDialog alertIsp;

    /**
     * Only one chooser callback of each kind is pending at a time. onActivityResult answers it and
     * clears it, so the page can open the chooser again.
     */
    private static final int FILECHOOSER_NORMAL_REQ_CODE = 1;
    private static final int FILECHOOSER_LOLLIPOP_REQ_CODE = 2;
    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;

    /**
     * orgUrl is the root that onResume loads. The shop-domain check in shouldOverrideUrlLoading
     * also requires this same port.
     */
    private String orgUrl = "https://www.shop-one.example:7053";
    private String sslUrl = "https://order.shop-one.example:7053";
    private String foodUrl = "http://market.vendor.example";
    private String specialUrl = "http://partner-two.example";

    /**
     * Time of the last onPause in milliseconds. It starts at 0, so the first onResume sees a huge
     * gap and loads the start page.
     */
    private long ct = 0;
    /**
     * URL of the last finished page with its fragment removed. onPageFinished compares against it,
     * so a reload or a hash-only change does not run the page injections again.
     */
    private String pUrl="";

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread. The JavaScript bridge methods are called on a WebView background thread and need
     * this to touch views and dialogs.
     */
    private final Handler hdlr = new Handler();

    ControlAndroidBridge mAndroidBridge = null;

    @SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.d("MainActivity, onCreate Start ");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        wvMain = findViewById(R.id.wvMain);

        // Created before it is registered as "AndroidBridge" at the end of onCreate.
        mAndroidBridge = new ControlAndroidBridge();

        WebSettings set = wvMain.getSettings();
        // Appends an app marker and the device's ANDROID_ID, wrapped in the delimiter strings
        // shown, to the default user agent so the server can tell the app and the device apart.
        set.setUserAgentString(set.getUserAgentString()+" APP_SULORDER_ANDROID#$-$#"+ Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID)+"#$-$#");
        set.setJavaScriptEnabled(true);
        set.setDomStorageEnabled(true);
        // Multiple-window support plus automatic window opening sends target=_blank links and
        // window.open through MyWebChromeClient.onCreateWindow rather than loading them in place.
        set.setSupportMultipleWindows(true);
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        set.setLoadsImagesAutomatically(true);
        // Every page and resource load goes to the network and ignores the HTTP cache.
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);
        set.setSupportZoom(false);
        // setSupportZoom(false) turns zoom off, so the built-in zoom settings here have no visible
        // zoom controls.
        set.setBuiltInZoomControls(true);
        set.setDisplayZoomControls(false);
        set.setUseWideViewPort(true);
        set.setLoadWithOverviewMode(true);

        // Mixed-content mode exists from API 21. Under it, http subresources on https pages are
        // blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            set.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Third-party cookie control also needs API 21. Older versions keep the platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(wvMain, true);
        }
        // Subscribes to the "news" topic on every creation. The per-category topics are switched
        // on and off separately by setAlarm.
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        wvMain.addJavascriptInterface(new WebAppInterface(this), "SulOrderAppAndroid");


        // Both clients are installed before anything loads. The first load happens later, in
        // onResume.
        wvMain.setWebViewClient(new MyWebViewClient());
        wvMain.setWebChromeClient(new MyWebChromeClient());

        //bridge setting
        wvMain.removeJavascriptInterface("AndroidBridge");
        // Removes any earlier registration under the same name before adding the bridge.
        wvMain.addJavascriptInterface(mAndroidBridge, "AndroidBridge");


    }

    @Override
    protected void onResume() {
        AppLog.d("MainActivity, onResume Start ");

        AppLog.d("MainActivity, onResume, Time : "+(System.currentTimeMillis()-ct));

        // Reloads only if at least 30 minutes (1,800,000 ms) have passed since the last pause. For
        // example, resuming 10 minutes later gives 600,000 ms, so the current page is kept. A
        // fresh instance has ct = 0 and always reloads.
        if((System.currentTimeMillis()-ct) >= (1000*60*30)){ // 새로운 실행이거나 마지막 실행한지 30분이 지난경우
            AppLog.d("MainActivity, onResume, New exec or 30min passed");
            String ckLog = prefs.getString("ckLog", "N");
            String rTel  = prefs.getString("rtel", "");
            String rReg  = prefs.getString("rregno", "");
            String rPwd  = prefs.getString("rpwd", "");

            // Replaces whatever page was showing with the start page.
            wvMain.loadUrl(orgUrl+"/sulOrder");
        }

        super.onResume();
    }
    @Override
    protected void onPause() {
        AppLog.d("MainActivity, onPause Start ");

        // Read by onResume to measure how long the app was in the background.
        this.ct = System.currentTimeMillis();
        AppLog.d("MainActivity, onPause, Time : "+this.ct);

        super.onPause();
    }
    @Override
    protected void onDestroy() {
        AppLog.d("MainActivity, onDestroy Start ");

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.d("MainActivity, onKeyDown start ");

        // The back key is always consumed here. The WebView history decides between going back and
        // asking to quit, so the activity's default back handling never runs.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            AppLog.d("MainActivity, onKeyDown , BACK Button ");
            webviewGoBack();
            return true;
        }else{
            AppLog.d("MainActivity, onKeyDown Not BACK Button ");
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
        // The pre-Lollipop callback receives one Uri, or null when the user cancels or no intent
        // came back.
        if (requestCode == FILECHOOSER_NORMAL_REQ_CODE) {
            if (this.filePathCallbackNormal == null) return;
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
            this.filePathCallbackNormal.onReceiveValue(result);
            this.filePathCallbackNormal = null;

        } else if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE) {
            // parseResult turns the result into a Uri array, or null on cancel. The callback is
            // cleared afterwards so the next onShowFileChooser does not cancel an already answered
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (this.filePathCallbackLollipop == null) return;
                this.filePathCallbackLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                this.filePathCallbackLollipop = null;
            }
        }
    }

    /**
     * Called by showDialog the first time an id is shown. The activity caches the returned dialog
     * for that id until removeDialog is called.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // Shown by onPageStarted and dismissed by onPageFinished.
            case DIALOG_PROGRESS_WEBVIEW :
                ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setMessage("로딩중입니다. \n잠시만 기다려주세요.");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                return progressDialog;

//		ISP App 설치 관련 안내창
            case DIALOG_ISP :
                // Install loads the ISP download page in the WebView. Cancel shows a toast and
                // ends the activity, which abandons the payment.
                alertIsp = new AlertDialog.Builder(MainActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("알림")
                        .setMessage("모바일 ISP 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시요.\n취소를 누르면 결제가 취소 됩니다.")
                        .setPositiveButton("설치", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                wvMain.loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
                                //해당 url로 알람창 없애고 이동
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(MainActivity.this, "(-1)결제를 취소 하셨습니다.", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        })
                        .create();
                return alertIsp;

            case DIALOG_CARDAPP :
                // The card dialog is built from DIALOG_CARDNM as it stands at the first show after
                // any removeDialog.
                return getCardInstallAlertDialog(DIALOG_CARDNM);

            default :
        }
        return super.onCreateDialog(id);
    }

    /*
	 *   카드사 설치 관련 메소드
	 */
    private AlertDialog getCardInstallAlertDialog(final String coCardNm) {
        // Display names and store links share the same keys that shouldOverrideUrlLoading writes
        // into DIALOG_CARDNM. For example, the key "KB" picks both the KB name and the KB store
        // page.
        final Hashtable<String, String> cardNm = new Hashtable<String, String>();
        cardNm.put("HYUNDAE",		"현대 앱카드");
        cardNm.put("SAMSUNG",		"삼성 앱카드");
        cardNm.put("LOTTE",		"롯데 앱카드");
        cardNm.put("LOTTEAPPCARD",	"롯데 앱카드");
        cardNm.put("SHINHAN",		"신한 앱카드");
        cardNm.put("KB",			"국민 앱카드");
        cardNm.put("HANASK",		"하나SK 통합안심클릭");

        final Hashtable<String, String> cardInstallUrl = new Hashtable<String, String>();
        cardInstallUrl.put("HYUNDAE",		"market://details?id=com.hyundaicard.appcard");
        cardInstallUrl.put("SAMSUNG",		"market://details?id=kr.co.samsungcard.mpocket");
        cardInstallUrl.put("LOTTE",		"market://details?id=com.lotte.lottesmartpay");					/*롯데모바일결제*/
        cardInstallUrl.put("LOTTEAPPCARD",	"market://details?id=com.lcacApp");								/*롯데 앱카드*/
        cardInstallUrl.put("SHINHAN",		"market://details?id=com.shcard.smartpay.smartpay.rtl");
        cardInstallUrl.put("KB",			"market://details?id=com.kbcard.cxh.appcard");
        cardInstallUrl.put("HANASK",		"market://details?id=com.ilk.visa3d");

        return new AlertDialog.Builder(MainActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("알림")
                .setMessage(cardNm.get(coCardNm) +" 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시요.\n취소를 누르면 결제가 취소 됩니다.")
                .setPositiveButton("설치", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(cardInstallUrl.get(coCardNm));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        AppLog.d("Call : "+ uri.toString());
                        // The dialog is removed rather than dismissed so the cached instance is
                        // dropped. The next card failure then builds a new dialog with the new
                        // key.
                        removeDialog(DIALOG_CARDAPP);
                        // If no store app handles the market link, a toast is shown and the
                        // activity stays open.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(MainActivity.this, cardNm.get(coCardNm) + "설치 url이 올바르지 않습니다", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(MainActivity.this, "결제를 취소 하셨습니다.", Toast.LENGTH_SHORT).show();
                        // Declining the install ends the activity and with it the payment.
                        finish();
                    }
                })
                .create();
    }


    /* Functions */
    void webviewGoBack(){
        // Works on a snapshot of the history, so the index checks below refer to the state at the
        // moment of the back press.
        WebBackForwardList wf = wvMain.copyBackForwardList();

        AppLog.d("MainActivity, webviewGoBack , wf.getSize() : "+wf.getSize());
        AppLog.d("MainActivity, webviewGoBack , wf.getCurrentIndex() : "+wf.getCurrentIndex());
        AppLog.d("MainActivity, webviewGoBack , wf.getItemAtIndex(wf.getCurrentIndex()).getUrl() : "+wf.getItemAtIndex(wf.getCurrentIndex()).getUrl());

        // An index of 0 means there is nothing to go back to, so the user gets the quit prompt
        // instead.
        if(wf.getCurrentIndex() > 0){
            AppLog.d("MainActivity, webviewGoBack , can goBack ");

            // The fragment is cut off first. The retail main page then counts as home with or
            // without a hash, and back on home asks to quit instead of navigating.
            String cUrl = wf.getItemAtIndex(wf.getCurrentIndex()).getUrl().split("#")[0];

            if(cUrl.contains("/retail/main.asp")){
                finishThisApp();
            }else{
                // The step works out to -(current - wfIndex + j). With wfIndex equal to current
                // and j = 1, this is -1. For example, at index 3 it calls goBackOrForward(-1) and
                // lands on entry 2.
                int j = 1;
                int wfIndex = wf.getCurrentIndex();
                if(wfIndex > 0){
                    int bUrlIdx = wfIndex-1;
                    AppLog.d("10# MainActivity, webviewGoBack , wf.getItemAtIndex("+bUrlIdx+").getUrl() : "+wf.getItemAtIndex(bUrlIdx).getUrl());

                    AppLog.d("11# MainActivity, webviewGoBack , bUrl : "+wf.getItemAtIndex(bUrlIdx).getUrl());
                    AppLog.d("12# MainActivity, webviewGoBack , back STEP : "+(wf.getCurrentIndex()-wfIndex+j)*-1);
                    wvMain.goBackOrForward((wf.getCurrentIndex()-wfIndex+j)*-1);

                }else{
                    finishThisApp();
                }
            }
        }else{
            AppLog.d("MainActivity, webviewGoBack , cannot goBack ");
            finishThisApp();
        }
    }

    void finishThisApp(){
        AppLog.d("MainActivity, finishApp Start ");
        // The quit prompt. Yes clears the WebView history, the cache including disk files, and
        // session cookies, then finishes the activity. No only closes the prompt.
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(R.string.quitAppTit))
                .setMessage(getString(R.string.quitAppCont))
                .setPositiveButton(getString(R.string.quitAppBtnY), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppLog.d("MainActivity, onKeyDown , click yes ");
                        wvMain.clearHistory();
                        wvMain.clearCache(true);

                        CookieManager cookieManager = CookieManager.getInstance();

                        // removeSessionCookies is the API 21+ call. Older systems use the
                        // deprecated synchronous form. Persistent cookies are kept in both cases.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cookieManager.removeSessionCookies(null);
                        } else {
                            cookieManager.removeSessionCookie();
                        }

                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.quitAppBtnN), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppLog.d("MainActivity, onKeyDown , click no ");
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Static, so it acts on the newest activity's wvMain. Like all WebView calls, it has to run on
     * the UI thread.
     */
    static void inputAuthNum(String authNum){
        AppLog.d("MainActivity, inputAuthNum ----------------START");
        AppLog.d("MainActivity, inputAuthNum, authNum : "+authNum);

        // Calls the page function inputAuthNum through a javascript: URL, with the number placed
        // inside double quotes.
        wvMain.loadUrl("javascript:inputAuthNum(\"" + authNum + "\")");
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            AppLog.d("MainActivity, MyWebViewClient, shouldOverrideUrlLoading Start, url : "+url);

            if(!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("javascript:")){
                Intent intent = null;

                try {
                    AppLog.d("intent url : " + url);
                    // An unparsable URI returns false, so the WebView attempts the load itself.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    AppLog.d("intent getDataString : " + intent.getDataString());
                    AppLog.d("intent getPackage : " + intent.getPackage());
                } catch (URISyntaxException ex) {
                    AppLog.d("URI syntax error : " + url + ":" + ex.getMessage());
                    return false;
                }

                // Rebuilds a plain ACTION_VIEW intent from the data string alone. The package,
                // component and extras of the parsed intent are not carried over.
                Uri uri = Uri.parse(intent.getDataString());
                intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                    // After the ISP app is launched, this activity ends.
                    if (url.startsWith("ispmobile://")) finish();
                } catch (ActivityNotFoundException e) {

                    AppLog.d("INIPAYMOBILE, ActivityNotFoundException INPUT >> " + url);
                    AppLog.d("INIPAYMOBILE, uri.getScheme()"+ intent.getDataString());

                    // No app could handle the link. The page is blanked and the matching install
                    // dialog is shown: the ISP dialog for ispmobile, or the card dialog keyed by
                    // the data-string prefix.
                    if (url.startsWith("ispmobile://")) {
                        view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                        showDialog(DIALOG_ISP);
                        return false;
                    }else {
                        if (intent.getDataString().startsWith("hdcardappcardansimclick://")) { // 현대카드
                            MainActivity.DIALOG_CARDNM = "HYUNDAE";
                            AppLog.d("INIPAYMOBILE, 현대앱카드설치 ");
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                            showDialog(DIALOG_CARDAPP);
                            return false;
                        } else if (intent.getDataString().startsWith("shinhan-sr-ansimclick://")) { // 신한카드
                            MainActivity.DIALOG_CARDNM = "SHINHAN";
                            AppLog.d("INIPAYMOBILE, 신한카드앱설치 ");
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                            showDialog(DIALOG_CARDAPP);
                            return false;
                        } else if (intent.getDataString().startsWith("mpocket.online.ansimclick://")) { // 삼성카드
                            MainActivity.DIALOG_CARDNM = "SAMSUNG";
                            AppLog.d("INIPAYMOBILE, 삼성카드앱설치 ");
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                            showDialog(DIALOG_CARDAPP);
                            return false;
                        } else if (intent.getDataString().startsWith("lottesmartpay://")) { // 롯데모바일결제
                            MainActivity.DIALOG_CARDNM = "LOTTE";
                            AppLog.d("INIPAYMOBILE, 롯데모바일결제 설치 ");
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                            showDialog(DIALOG_CARDAPP);
                            return false;
                        } else if (intent.getDataString().startsWith("lotteappcard://")) { // 롯데앱카드
                            MainActivity.DIALOG_CARDNM = "LOTTEAPPCARD";
                            AppLog.d("INIPAYMOBILE, 롯데앱카드 설치 ");
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                            showDialog(DIALOG_CARDAPP);
                            return false;
                        } else if (intent.getDataString().startsWith("kb-acp://")) { // 국민카드
                            MainActivity.DIALOG_CARDNM = "KB";
                            AppLog.d("INIPAYMOBILE, KB카드앱설치 ");
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                            showDialog(DIALOG_CARDAPP);
                            return false;

                        } else if (intent.getDataString().startsWith("hanaansim://")) { // 하나카드
                            MainActivity.DIALOG_CARDNM = "HANASK";
                            AppLog.d("INIPAYMOBILE, 하나카드앱설치 ");
                            view.loadData("<html><body></body></html>", "text/html", "euc-kr");
                            showDialog(DIALOG_CARDAPP);
                            return false;

                        } else if (intent.getDataString().startsWith("droidxantivirusweb")) {
                            AppLog.d("ActivityNotFoundException, droidxantivirusweb 문자열로 인입될시 마켓으로 이동되는 예외 처리: ");
                            Intent excepIntent = new Intent(Intent.ACTION_VIEW);
                            excepIntent.setData(Uri.parse("market://search?q=net.nshc.droidxantivirus"));
                            startActivity(excepIntent);

                        } else if (url.startsWith("intent://")) {
                            AppLog.d("Custom URL (intent://) 로 인입될시 마켓으로 이동되는 예외 처리: ");
                            try {
                                String packageName = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage();
                                AppLog.d("excepIntent getPackage : " + packageName);
                                Intent excepIntent = new Intent(Intent.ACTION_VIEW);
                                excepIntent.setData(Uri.parse("market://details?id=" + packageName));
                                startActivity(excepIntent);

                            } catch (URISyntaxException intenetex) {
                                AppLog.d("INTENT:// 인입될시 예외 처리  오류 : " + intenetex);
                            }
                        }
                    }
                }

                // Every non-web scheme that reaches here is treated as handled, so the WebView
                // never tries to load it.
                return true;
            }
            Uri link = Uri.parse(url);
            // Prefixing a dot makes a suffix check such as ".d" match host d itself and any
            // subdomain of d, but not a host that only ends in the same letters. For javascript:
            // URLs the host is null, which yields ".null", and the explicit javascript: test
            // covers them.
            String host = "." + link.getHost();
            if(host.equals(".203.0.113.10") || host.equals(".203.0.113.11") || host.equals(".203.0.113.12") || host.endsWith(".vendor.example") || (host.endsWith(".shop-one.example") && link.getPort() == 7053) || host.endsWith(".partner-two.example") || host.endsWith(".vendor-mall.example") || url.startsWith("javascript:")){
                // Allowed hosts stay in the WebView except for PDFs, which go to an external
                // viewer below.
                if(!url.endsWith(".pdf")){
                    return false;
                }
            }

            // Other hosts and PDFs open with ACTION_VIEW. A failure to start is swallowed, and
            // true keeps the WebView from loading them.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch(Throwable t) {
                // No Application can handle the URI
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            AppLog.d("MainActivity, MyWebViewClient, onPageStarted "+url);
            // Paired with the dismissDialog in onPageFinished.
            showDialog(DIALOG_PROGRESS_WEBVIEW);
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onLoadResource(WebView view, String url){
            super.onLoadResource(view, url);
        }
        @Override
        public void onPageFinished(WebView view, String url){
            AppLog.d("MainActivity, MyWebViewClient, onPageFinished "+url);
            dismissDialog(DIALOG_PROGRESS_WEBVIEW);
            super.onPageFinished(view, url);

            // Runs the injections only when the fragment-less URL differs from the previous
            // finished page.
            if(!url.split("#")[0].equals(pUrl)){

                // On the smartpay retail pages, the page gets the four stored notification flags
                // and the app version through setAppInfo. Missing flags default to "N".
                if(url.contains("vendor.example") && url.contains("/_smartpay/retail/")){
                    String ckPay = prefs.getString("ckPay", "N");
                    String ckDlv = prefs.getString("ckDlv", "N");
                    String ckNot = prefs.getString("ckNot", "N");
                    String ckEvt = prefs.getString("ckEvt", "N");

                    AppLog.d("MainActivity, MyWebViewClient, onPageFinished, setAppInfo Param : javascript:setAppInfo('"+ckPay+"','"+ckDlv+"','"+ckNot+"','"+ckEvt+"','"+tApp.dc.thisVersion+"')");
                    view.loadUrl("javascript:setAppInfo('"+ckPay+"','"+ckDlv+"','"+ckNot+"','"+ckEvt+"','"+tApp.dc.thisVersion+"')");

                    String ckLog  = prefs.getString("ckLog", "N");
                    String cToken = prefs.getString("FB_TOKEN", "");
                    String pToken = prefs.getString("FB_TOKEN_OLD", "");

                    AppLog.d("MainActivity, MyWebViewClient, onPageFinished, regToken ckLog : "+ckLog);
                    AppLog.d("MainActivity, MyWebViewClient, onPageFinished, regToken cToken : "+cToken);
                    AppLog.d("MainActivity, MyWebViewClient, onPageFinished, regToken pToken : "+pToken);

                    // When logged in and the current push token differs from the last one
                    // confirmed, the token is sent to regToken. The page later calls succRegToken,
                    // which records it as FB_TOKEN_OLD and stops further repeats.
                    if("Y".equals(ckLog) && !cToken.equals(pToken)){
                        AppLog.d("MainActivity, MyWebViewClient, onPageFinished, regToken Param : javascript:regToken('"+cToken+"')");
                        wvMain.loadUrl("javascript:regToken(\"" + cToken + "\")");
                    }
                }
            }

            // Updated after the checks, so the comparison above always sees the previous page.
            pUrl = url.split("#")[0];
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            AppLog.d("MainActivity, MyWebViewClient, onReceivedError, description : "+description);
            // Replaces the failed page with an inline error page showing the code and description.
            // The meta tag declares UTF-8 for the text.
            view.loadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body>요청실패 : ("+errorCode+")"+description+"</body></html>", "text/html", "utf-8");
        }
    }

    private class MyWebChromeClient extends WebChromeClient{
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
            AppLog.d("MainActivity, MyWebChromeClient, onJsAlert Start, message : "+message);
            new AlertDialog.Builder(view.getContext())
                    .setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
            AppLog.d("MainActivity, MyWebChromeClient, onJsConfirm Start, message : "+message);
            new AlertDialog.Builder(view.getContext())
                    .setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton("네", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppLog.d("MainActivity, MyWebChromeClient, onJsConfirm Start, Postive ");
                            result.confirm();
                        }
                    })
                    .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppLog.d("MainActivity, MyWebChromeClient, onJsConfirm Start, Negative ");
                            result.cancel();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            AppLog.d("MainActivity, MyWebChromeClient, onCreateWindow Start, view : "+view);
            AppLog.d("MainActivity, MyWebChromeClient, onCreateWindow Start, isDialog : "+isDialog);
            AppLog.d("MainActivity, MyWebChromeClient, onCreateWindow Start, isUserGesture : "+isUserGesture);
            AppLog.d("MainActivity, MyWebChromeClient, onCreateWindow Start, resultMsg : "+resultMsg);

            // 새 창으로 여는 링크도 같은 규칙으로 메인 WebView 또는 외부로 연다
            WebView newWindow = new WebView(MainActivity.this);
            newWindow.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView window, String url) {
                    if (!new MyWebViewClient().shouldOverrideUrlLoading(wvMain, url)) wvMain.loadUrl(url);
                    return true;
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWindow);
            // Hands the new WebView back to the WebView that requested the window and completes
            // the handshake.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            AppLog.d("MainActivity, MyWebChromeClient, onCloseWindow Start, window : "+window);
            super.onCloseWindow(window);
        }

        // For Android < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            AppLog.d("MainActivity, 3.0 <");
            openFileChooser(uploadMsg, "");
        }

        // For Android 3.0+
        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {

            AppLog.d("MainActivity, 3.0+");
            // Stored so onActivityResult can answer it with the request code
            // FILECHOOSER_NORMAL_REQ_CODE.
            filePathCallbackNormal = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_NORMAL_REQ_CODE);

        }

        //For Android 4.1
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
            AppLog.d("MainActivity, 4.1+");
            openFileChooser(uploadMsg, acceptType);
        }

        // For Android 5.0+
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            AppLog.d("MainActivity, 5.0+");
            // A chooser still pending from earlier is answered with null first. The WebView waits
            // for each callback to be answered before it accepts another file request.
            if (filePathCallbackLollipop != null) {
                filePathCallbackLollipop.onReceiveValue(null);
                filePathCallbackLollipop = null;
            }
            filePathCallbackLollipop = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_LOLLIPOP_REQ_CODE);

            // True promises that filePathCallback will be answered later, in onActivityResult.
            return true;
        }

    }


    /**
     * use javascript
     */
    private class WebAppInterface {
        /**
         * Only stored by the constructor. The methods below use the outer activity directly.
         */
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void historyBack() {
            AppLog.d("MainActivity, WebAppInterface, goBack Start");
            hdlr.post(new Runnable() {
                public void run() {
                    try {
                        webviewGoBack();
                    } catch(Exception ex) {}
                }
            });
        }

        @JavascriptInterface
        public void finishApp(){
            AppLog.d("MainActivity, WebAppInterface, finishApp Start");
            hdlr.post(new Runnable() {
                public void run() {
                    try {
                        finishThisApp();
                    } catch(Exception ex) {}
                }
            });
        }

        @JavascriptInterface
        public void login(String rtel, String rregno, String rpwd, String ckLog) {
            AppLog.d("MainActivity, WebAppInterface, login Start, rtel : "+rtel+" / rregno : "+rregno+" / ckLog : "+ckLog);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("ckLog", ckLog);
            edit.putString("rtel", rtel);
            edit.putString("rregno", rregno);
            edit.putString("rpwd", rpwd);
            edit.commit();
        }
        @JavascriptInterface
        public void logout() {
            AppLog.d("MainActivity, WebAppInterface, logout Start");
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("ckLog", "N");
            edit.putString("rtel", "");
            edit.putString("rregno", "");
            edit.putString("rpwd", "");
            edit.putString("FB_TOKEN_OLD", "");
            edit.commit();
        }

        @JavascriptInterface
        public void setAlarm(String ck, String yn) {
            AppLog.d("MainActivity, WebAppInterface, setAlarm Start, ck : "+ck+" / yn : "+yn);
            String  tpc = "";
            if("ckPay".equals(ck)) tpc = "PaymentInfo";
            if("ckDlv".equals(ck)) tpc = "DeliveryInfo";
            if("ckNot".equals(ck)) tpc = "NoticeInfo";
            if("ckEvt".equals(ck)) tpc = "EventInfo";

            if(!"".equals(tpc)){
                if("Y".equals(yn)){
                    AppLog.d("MainActivity, WebAppInterface, setAlarm Subscribe Topic : "+tpc);
                    FirebaseMessaging.getInstance().subscribeToTopic(tpc);
                }else{
                    AppLog.d("MainActivity, WebAppInterface, setAlarm Unsubscribe Topic : "+tpc);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(tpc);
                }
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ck, yn);
            edit.commit();
        }

        @JavascriptInterface
        public void setNewVersion(String ver) {
            AppLog.d("MainActivity, WebAppInterface, setNewVersion Start, ver : "+ver);
            tApp.dc.newVersion = ver;
            checkVersion(true);
        }

        @JavascriptInterface
        public void checkVersion() {
            checkVersion(false);
        }
        @JavascriptInterface
        public void checkVersion(boolean isBack) {
            AppLog.d("MainActivity, WebAppInterface, checkVersion Start");
            float fThisVer = Float.parseFloat(tApp.dc.thisVersion);
            float fNewVer  = Float.parseFloat(tApp.dc.newVersion);

            AppLog.d("MainActivity, WebAppInterface, checkVersion Start, fThisVer : "+fThisVer);
            AppLog.d("MainActivity, WebAppInterface, checkVersion Start, fNewVer : "+fNewVer);

            if(fNewVer > fThisVer){
                // The builders are prepared on the bridge thread, but show() is posted to the UI
                // thread through hdlr.
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.newVerTit));
                builder.setMessage(getString(R.string.newVerCont));
                builder.setPositiveButton(getString(R.string.newVerBtnY), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Uri uri = Uri.parse("market://details?id=com.example.orderapp");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(getString(R.string.newVerBtnN), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                hdlr.post(new Runnable() {
                    public void run() {
                        builder.show();
                    }
                });
            }else{
                if(!isBack){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(getString(R.string.curVerTit));
                    builder.setMessage(getString(R.string.curVerCont));
                    builder.setPositiveButton(getString(R.string.curVerBtnY), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    hdlr.post(new Runnable() {
                        public void run() {
                            builder.show();
                        }
                    });
                }
            }
        }
        @JavascriptInterface
        public void succRegToken(String pToken){
            AppLog.d("MainActivity, WebAppInterface, succRegToken ---------------------- Start");
            String  cToken = prefs.getString("FB_TOKEN", "");
            AppLog.d("MainActivity, WebAppInterface, pToken : "+pToken);
            AppLog.d("MainActivity, WebAppInterface, cToken : "+cToken);

            if(cToken.equals(pToken)){
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("FB_TOKEN_OLD", cToken);
                edit.commit();
            }
        }
    }

}
