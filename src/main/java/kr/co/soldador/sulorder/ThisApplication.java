/*
 * Application object that holds the app-wide DataCore. dc stays null and chkVer false until an
 * activity calls initialize.
 */
package kr.co.soldador.sulorder;

import android.app.Application;
import android.content.pm.PackageInfo;

public class ThisApplication extends Application {
    DataCore dc;
    boolean chkVer;

    @Override
    public void onCreate() {
        AppLog.d("ThisApplication, onCreate");
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        AppLog.d("ThisApplication, onTerminate");
        super.onTerminate();
    }

    void initialize() {
        AppLog.d("ThisApplication, initialize");
        // Fallback that is kept if the package lookup throws.
        String sThisVer = "100";

        // 설치된 앱의 버전을 가져온다.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // versionName comes from the installed package, so DataCore.thisVersion matches the
            // running build.
            sThisVer = info.versionName;
        } catch (Exception ignored) {

        }

        dc = new DataCore(sThisVer);
        AppLog.d("ThisApplication, initialize, sThisVer : " + sThisVer);

        // Set only after dc has been built.
        chkVer = true;
    }
}
