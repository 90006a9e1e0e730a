/*
 * Methods exposed to JavaScript in a WebView. One returns the device phone number and one shows a
 * long toast, both through the current activity.
 */
package kr.co.soldador.sulorder.control;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

import kr.co.soldador.sulorder.common.CommonData;

public class ControlAndroidBridge {
    @JavascriptInterface
    public String GetStrPhoneNumber() {
        return CommonData.GetStrPhoneNumber();
    }

    @JavascriptInterface
    public void ToastMessage(String s) {
        Toast.makeText(CommonData.GetActivityCurrent(), s, Toast.LENGTH_LONG).show();
    }
}
