/*
 * Static helpers built on the most recently resumed activity, which BaseActivity records on each
 * onResume. They cover string lookup, asset access, and reading the phone number along with its
 * permission handling. Until some BaseActivity has resumed, that reference is null.
 */
package kr.co.soldador.sulorder.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;

import kr.co.soldador.sulorder.BaseActivity;

public class CommonData {
    private static BaseActivity mBaseActivityCurrent;
    private static AssetManager mAssetManager;

    public static void SetActivityCurrent(BaseActivity activity) {
        mBaseActivityCurrent = activity;
    }

    public static  BaseActivity GetActivityCurrent() {
        return mBaseActivityCurrent;
    }

    public static AssetManager GetAssetManager(Activity activity) {
        mAssetManager = activity.getAssets();
        return mAssetManager;
    }

    /**
     * Any exception yields "" instead, for example when no activity is current or the ID is
     * unknown.
     */
    public static String GetStrRes(int iStrID) {
        String s = "";
        try {
            s = CommonData.GetActivityCurrent().getResources().getString(iStrID);
        } catch (Exception ignored) {
        }

        return s;
    }

    // 폰의 전화번호를 가져온다
    public static String GetStrPhoneNumber() {
        String sTelNo = "";

        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS};

        // Below Android 6.0, permissions are granted at install, so the number is read directly. A
        // null number makes replace throw, and the catch then returns "".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                TelephonyManager telephonyManager = ((TelephonyManager) CommonData.GetActivityCurrent().getSystemService(Context.TELEPHONY_SERVICE));
                sTelNo = telephonyManager.getLine1Number();
                // Swaps the Korean country code for the domestic leading zero, e.g.
                // "+821012345678" becomes "01012345678".
                sTelNo = sTelNo.replace("+82","0");
            } catch (Exception e) {
                sTelNo = "";
            }
        } else {
            boolean bCanRead = false;

            // Either permission is enough. If READ_PHONE_STATE is missing, a request is raised
            // before READ_SMS is checked, so the request goes out even when READ_SMS is granted.
            for (String permission :  permissions) {
                if (PermissionChecker.checkSelfPermission(CommonData.GetActivityCurrent() , permission)
                        == PackageManager.PERMISSION_GRANTED) {
                    bCanRead = true;
                    break;
                } else {
                    CommonData.DoRequestPermission();
                }
            }

            if (bCanRead) {
                TelephonyManager telephonyManager = ((TelephonyManager) CommonData.GetActivityCurrent().getSystemService(Context.TELEPHONY_SERVICE));
                sTelNo = telephonyManager.getLine1Number();

                // getLine1Number may return null when no number is known, so null is mapped to "".
                if (sTelNo == null) {
                    sTelNo = "";
                } else if (sTelNo.length() > 0) {
                    sTelNo = sTelNo.replace("+82","0");
                }

            } else {
                sTelNo = "";
            }
        }

        return sTelNo;
    }

    // 전화 상태 읽기 권한을 요청
    private static void DoRequestPermission() {
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};

        // The array has one entry, so one request is made. The answer arrives later in the current
        // activity's onRequestPermissionsResult.
        for (String permission :  permissions) {
            ActivityCompat.requestPermissions(CommonData.GetActivityCurrent(), permissions, CommonDefine.RESULT_PERMISSION_REQUEST_READ_PHONE_STATE);
        }
    }
}
